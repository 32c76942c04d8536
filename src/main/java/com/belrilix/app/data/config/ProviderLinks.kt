package com.belrilix.app.data.config

import java.net.URI

/** Проверка ссылок на звонки провайдеров и выбор ссылок из пула. */
object ProviderLinks {
    private val VK_DOMAINS = listOf("vk.com", "vk.ru")
    private val WB_DOMAINS = listOf("wb.ru", "wildberries.ru")
    private val YANDEX_DOMAINS = listOf("yandex.ru", "yandex.com")

    fun normalizeVk(link: String): String? = normalize(link, VK_DOMAINS)

    fun normalizeWb(link: String): String? = normalize(link, WB_DOMAINS)

    fun normalizeYandex(link: String): String? = normalize(link, YANDEX_DOMAINS)

    /** Valid links of provider [kind] without repeats. */
    fun normalizeAll(links: List<String>, kind: String): List<String> = links.mapNotNull {
        when (Provider.normalize(kind)) {
            "wb" -> normalizeWb(it)
            "yandex" -> normalizeYandex(it)
            else -> normalizeVk(it)
        }
    }.distinct()

    /** A count of 0 or less, or at least the pool size, takes the whole pool. */
    fun pick(pool: List<String>, count: Int, randomize: Boolean): List<String> = when {
        count <= 0 || count >= pool.size -> pool
        randomize -> pool.shuffled().take(count)
        else -> pool.take(count)
    }

    /** Same rule as VkLinkSelection.resolvedCount: 0 for an empty pool, else 1..poolSize. */
    fun resolvedCount(poolSize: Int, count: Int): Int = when {
        poolSize <= 0 -> 0
        count <= 0 -> poolSize
        else -> count.coerceIn(1, poolSize)
    }

    // A link without a scheme gets https://. The host must be one of domains or under one, and
    // the link must have a path.
    private fun normalize(link: String, domains: List<String>): String? {
        val text = link.trim().let { if ("://" in it) it else "https://$it" }
        val uri = runCatching { URI(text) }.getOrNull() ?: return null
        val host = uri.host?.lowercase() ?: return null
        val schemeOk = uri.scheme.lowercase() == "https" || uri.scheme.lowercase() == "http"
        val hostOk = domains.any { host == it || host.endsWith(".$it") }
        val pathOk = (uri.path ?: "").trim('/').isNotEmpty()
        return text.takeIf { schemeOk && hostOk && pathOk }
    }
}
