/*
 * Holds the serializable client settings and derives from them what the connection core needs: the
 * effective provider set, normalized and deduplicated link lists per provider, thread counts and
 * the connect timeout. Derived views such as effectiveProviders, effectiveWbLinks and
 * providersForCore are recomputed from the stored fields on every call, so they always reflect the
 * current fields. No method changes the instance. withServicePools, applyManualProvider and
 * applyUserProviders each return a copy. The first two rebuild active WB and Yandex lists from
 * pools, and applyManualProvider also passes the VK part to VkLinkSelection.applyToConfig.
 */
package com.belrilix.app.data.config

import kotlinx.serialization.Serializable

/** Конфигурация клиента. У всех полей есть значения по умолчанию. */
@Serializable
data class ClientConfig(
    /** Адрес сервера. */
    val serverAddress: String = "",
    /** Одиночная VK-ссылка; используется, если `vkCallLinks` пуст. */
    val vkLink: String = "",
    /** Активные VK-ссылки. */
    val vkCallLinks: List<String> = emptyList(),
    /** Полный пул VK-ссылок. */
    val vkCallLinkPool: List<String> = emptyList(),
    /** Сколько активных VK-ссылок выбрать из пула. */
    val vkLinkCount: Int = 0,
    /** Текущий провайдер или `multi`. */
    val provider: String = "vk",
    /** Стратегия распределения в режиме Multi. */
    val multiMode: String = "mix",
    /** Набор провайдеров для Multi; пуст в одиночном режиме. */
    val providers: List<String> = emptyList(),
    /** Активные WB-ссылки. */
    val wbLinks: List<String> = emptyList(),
    /** Полный пул WB-ссылок. */
    val wbLinkPool: List<String> = emptyList(),
    /** Сколько WB-ссылок брать; 0 — все. */
    val wbLinkCount: Int = 0,
    /** Активные Yandex-ссылки. */
    val yandexLinks: List<String> = emptyList(),
    /** Full Yandex link pool. */
    val yandexLinkPool: List<String> = emptyList(),
    /** Сохранённая cookie Yandex. */
    val yandexCookie: String = "",
    /** Потоки VK. 0 = берётся из `threads`. */
    val threadsVk: Int = 0,
    /** Число потоков WB. */
    val threadsWb: Int = 0,
    /** Общее число потоков; запасное значение для VK. */
    val threads: Int = DEFAULT_THREADS,
    /** Streams per credential. */
    val streamsPerCred: Int = DEFAULT_STREAMS_PER_CRED,
    /** Таймаут подключения в секундах; 0 = автоматически. */
    val connectTimeoutSec: Int = CONNECT_TIMEOUT_AUTO,
    val useUdp: Boolean = false,
    val manualCaptcha: Boolean = false,
    val browser: String = "safari",

    val localPort: String = DEFAULT_LOCAL_PORT,
    val debugMode: Boolean = false,
    val useCarrierDns: Boolean = true,
    /** Режим DNS. */
    val dnsMode: String = "auto",
    /** Свой DNS-сервер. */
    val customDns: String = "",

    /** Синхронизировать переключатели с сервером. */
    val syncServerSwitches: Boolean = true,
    val magicSwitch: Boolean = false,
    val magicTurn: String = "",
    val tunnelTransport: String = "wireguard",
    val wireGuardConfig: String = "",
    val wireGuardTunnelName: String = "belrilix-wg",
    val wireGuardMtu: Int = WG_MTU,
    val splitTunnelMode: String = "exclude",
    val splitTunnelApps: String = "",

    /** Включены ли логи. */
    val logsEnabled: Boolean = true,
    /** Идентификатор клиента. */
    val clientId: String = "",

    /** Id ключа профиля; null, пока ключ не выбран. */
    val profileKeyId: Int? = null,
    /** Имя облачного сервиса. */
    val cloudServiceName: String = "",
    /** Id активного пресета; ручная настройка ставит `developer`. */
    val performancePresetId: String = "",
    /** Следуют ли провайдеры пресету. */
    val providersFollowPreset: Boolean = true,
) {
    /** True, когда выбран транспорт WireGuard и есть ключ. */
    val wireGuardActive: Boolean get() = tunnelTransport == "wireguard" && hasSelectedKey

    /** True, если `wireGuardConfig` не пуст. */
    val hasSelectedKey: Boolean get() = wireGuardConfig.isNotBlank()

    /** Нормализованные VK-ссылки без повторов; при пустом `vkCallLinks` берётся `vkLink`. */
    fun effectiveVkLinks(): List<String> {
        // Blank entries are dropped first, so a list holding only blanks counts as empty and falls
        // back to vkLink. For example, vkCallLinks = [" "] and vkLink = "a" yields ["a"] before
        // normalization.
        val active = vkCallLinks.filter { it.isNotBlank() }
        val links = active.ifEmpty { listOfNotNull(vkLink.takeIf { it.isNotBlank() }) }
        // Links for which the normalizer returns null are dropped. distinct runs after
        // normalization, so inputs that normalize to the same link collapse into one.
        return links.mapNotNull { ProviderLinks.normalizeVk(it) }.distinct()
    }

    // Every provider-dependent method below compares against this normalized value, never the raw
    // provider field.
    fun effectiveProvider(): String = Provider.normalize(provider)

    fun effectiveProviders(): List<String> =
        if (effectiveProvider() == "multi") {
            // In multi mode, an empty providers list, or one where nothing survives normalization,
            // falls back to Provider.DEFAULT_MULTI. The else branch always yields a one-element
            // list.
            Provider.normalizeList(providers).ifEmpty { Provider.DEFAULT_MULTI }
        } else {
            listOf(effectiveProvider())
        }

    // Checks only the normalized selection, not whether that provider has any links;
    // providersForCore filters by links.
    fun usesProvider(kind: String): Boolean = effectiveProviders().contains(kind)

    /** Сначала выбранные провайдеры, затем остальные из `Provider.SINGLE`. */
    fun providersDisplayOrder(): List<String> {
        val selected = effectiveProviders()
        // Order is kept. For example, selected [wb] against a SINGLE of [vk, wb, yandex] gives
        // [wb, vk, yandex].
        return selected + Provider.SINGLE.filterNot { it in selected }
    }

    fun effectiveWbLinks(): List<String> {
        val active = wbLinks.mapNotNull { ProviderLinks.normalizeWb(it) }.distinct()
        val pool = wbLinkPool.mapNotNull { ProviderLinks.normalizeWb(it) }.distinct()
        // Active links win whenever any survive normalization; the pool is used only when none do.
        val source = active.ifEmpty { pool }
        if (source.isEmpty()) return emptyList()

        // The count trims only when it lies between 1 and size - 1; zero, negative counts or
        // counts at or above the size return everything. For example, 5 links with count 3 give
        // the first 3, while count 5 or 7 gives all 5.
        return if (wbLinkCount in 1 until source.size) {
            source.take(wbLinkCount)
        } else {
            source
        }
    }

    // Unlike WB there is no count limit: all normalized active links, or the whole normalized pool
    // when none survive.
    fun effectiveYandexLinks(): List<String> =
        yandexLinks.mapNotNull { ProviderLinks.normalizeYandex(it) }.distinct().ifEmpty {
            yandexLinkPool.mapNotNull { ProviderLinks.normalizeYandex(it) }.distinct()
        }

    /** Берёт пулы ссылок из `pools`; пустые пулы не затирают текущие, cookie из `pools` — только при пустой своей. */
    fun withServicePools(pools: CloudLinkPools): ClientConfig {
        // An empty incoming pool keeps the current one, so a reply without links never wipes
        // stored pools.
        val nextVkPool = pools.vk.ifEmpty { vkCallLinkPool }
        val nextWbPool = pools.wb.ifEmpty { wbLinkPool }
        val nextYandexPool = pools.yandex.ifEmpty { yandexLinkPool }
        // Active WB links are re-picked from the new pool with the stored wbLinkCount. Active
        // Yandex links are replaced by the whole pool, and active VK links are left untouched.
        return copy(
            vkCallLinkPool = nextVkPool,
            wbLinks = ProviderLinks.pick(nextWbPool, wbLinkCount, false),
            wbLinkPool = nextWbPool,
            yandexLinks = nextYandexPool,
            yandexLinkPool = nextYandexPool,
            yandexCookie = yandexCookie.ifBlank { pools.yandexCookie },
        )
    }

    /** Only providers that have at least one effective link. */
    fun providersForCore(): List<String> = effectiveProviders().filter { provider ->
        when (provider) {
            "wb" -> effectiveWbLinks().isNotEmpty()
            "yandex" -> effectiveYandexLinks().isNotEmpty()
            else -> effectiveVkLinks().isNotEmpty()
        }
    }

    // True only when the filtered list is exactly [yandex]. This includes a multi selection where
    // every other selected provider lacks links.
    fun isYandexOnlyForCore(): Boolean = providersForCore() == listOf("yandex")

    fun sfuLinks(): List<String> {
        // Pools take priority over effective links here, the reverse of effectiveWbLinks, and the
        // provider selection is ignored. WB and Yandex links are returned even when those
        // providers are not selected.
        val wb = wbLinkPool.ifEmpty { effectiveWbLinks() }.mapNotNull { ProviderLinks.normalizeWb(it) }
        val yandex = yandexLinkPool.ifEmpty { effectiveYandexLinks() }
            .mapNotNull { ProviderLinks.normalizeYandex(it) }
        // Deduplication spans both providers, with WB entries first.
        return (wb + yandex).distinct()
    }

    fun sfuLinksCsv(): String = sfuLinks().joinToString(",")

    /** Ручная настройка провайдеров; пресет при этом отключается. */
    fun applyManualProvider(
        provider: String = this.provider,
        multiMode: String = this.multiMode,
        providers: List<String> = this.providers,
        vkLinkCount: Int = this.vkLinkCount,
        wbLinkCount: Int = this.wbLinkCount,
        threadsVk: Int = this.threadsVk,
        threadsWb: Int = this.threadsWb,
        yandexCookie: String = this.yandexCookie,
        vkPool: List<String>? = null,
        wbPool: List<String>? = null,
        yandexPool: List<String>? = null,
    ): ClientConfig {
        // Providers are kept only in multi mode; a single provider leaves providers empty.
        // selected is what the rest of the method tests against.
        val providerNormalized = Provider.normalize(provider)
        val normalizedProviders = if (providerNormalized == "multi") {
            Provider.normalizeList(providers).ifEmpty { Provider.DEFAULT_MULTI }
        } else {
            emptyList()
        }
        val selected = if (providerNormalized == "multi") normalizedProviders else listOf(providerNormalized)
        // A null or empty pool argument keeps the current pool; only a non-empty list replaces it.
        val nextVkPool = vkPool?.ifEmpty { vkCallLinkPool } ?: vkCallLinkPool
        val nextWbPool = wbPool?.ifEmpty { wbLinkPool } ?: wbLinkPool
        val nextYandexPool = yandexPool?.ifEmpty { yandexLinkPool } ?: yandexLinkPool
        // Active WB and Yandex lists of unselected providers are cleared, while pools and counts
        // are stored regardless. threadsWb is clamped to 0..18, so 25 becomes 18 and -1 becomes 0.
        // The preset becomes developer with following turned off.
        return copy(
            vkCallLinkPool = nextVkPool,
            vkLinkCount = vkLinkCount,
            provider = providerNormalized,
            multiMode = MultiMode.normalize(multiMode),
            providers = normalizedProviders,
            wbLinks = if ("wb" in selected) ProviderLinks.pick(nextWbPool, wbLinkCount, false) else emptyList(),
            wbLinkPool = nextWbPool,
            wbLinkCount = wbLinkCount,
            yandexLinks = if ("yandex" in selected) nextYandexPool else emptyList(),
            yandexLinkPool = nextYandexPool,
            yandexCookie = yandexCookie.trim(),
            threadsVk = threadsVk.coerceAtLeast(0),
            threadsWb = threadsWb.coerceIn(0, 18),
            performancePresetId = "developer",
            providersFollowPreset = false,
        ).let { next ->
            if ("vk" in selected) {
                // VK active links are chosen from the already updated pool with the requested
                // count.
                VkLinkSelection.applyToConfig(next, next.vkCallLinkPool, vkLinkCount, false)
            } else {
                // Without VK, both vkLink and vkCallLinks are cleared, so effectiveVkLinks has
                // nothing to return.
                next.copy(
                    vkLink = "",
                    vkCallLinks = emptyList(),
                )
            }
        }
    }

    /** Применяет выбранный пользователем набор провайдеров. */
    fun applyUserProviders(
        selected: List<String>,
        multiMode: String = this.multiMode,
        followPreset: Boolean = false,
    ): ClientConfig {
        // Falls back to vk when nothing survives normalization. One provider is stored as single
        // mode; two or more become multi with the list kept.
        val cleaned = Provider.normalizeList(selected).ifEmpty { listOf("vk") }
        val newProvider = if (cleaned.size == 1) cleaned.single() else "multi"
        val newProviders = if (newProvider == "multi") cleaned else emptyList()
        val effective = if (newProvider == "multi") newProviders else listOf(newProvider)
        val newWb = if ("wb" in effective) {
            // Pool and active links are merged pool first, normalized and deduplicated before
            // picking, so active links absent from the pool stay candidates.
            ProviderLinks.pick(
                (wbLinkPool + wbLinks).mapNotNull { ProviderLinks.normalizeWb(it) }.distinct(),
                wbLinkCount,
                false,
            )
        } else {
            // Unselected providers keep their active links, unlike in applyManualProvider.
            // providersForCore still skips them because it filters by effectiveProviders.
            wbLinks
        }
        // Yandex takes the whole merged, deduplicated list with no count limit.
        val newYandex = if ("yandex" in effective) {
            (yandexLinkPool + yandexLinks).mapNotNull { ProviderLinks.normalizeYandex(it) }.distinct()
        } else {
            yandexLinks
        }
        // Only provider fields, active WB and Yandex lists and providersFollowPreset change;
        // pools, counts, threads and performancePresetId keep their values.
        return copy(
            provider = newProvider,
            multiMode = MultiMode.normalize(multiMode),
            providers = newProviders,
            wbLinks = newWb,
            yandexLinks = newYandex,
            providersFollowPreset = followPreset,
        )
    }

    fun usesVkForCore(): Boolean = providersForCore().contains("vk")

    // True when WB or Yandex is selected and has at least one effective link.
    fun usesSfuForCore(): Boolean = providersForCore().let { "wb" in it || "yandex" in it }

    // Usable VK gives 15 seconds, otherwise 30.
    fun autoConnectTimeoutSec(): Int = if (usesVkForCore()) {
        CONNECT_TIMEOUT_VK_SEC
    } else {
        CONNECT_TIMEOUT_NO_VK_SEC
    }

    fun effectiveConnectTimeoutSec(): Int {
        // Zero or negative means automatic.
        if (connectTimeoutSec <= 0) {
            return autoConnectTimeoutSec()
        }
        // Manual values are clamped to 5..120, so 3 becomes 5 and 200 becomes 120.
        return connectTimeoutSec.coerceIn(MIN_CONNECT_TIMEOUT_SEC, MAX_CONNECT_TIMEOUT_SEC)
    }

    // A threadsVk of zero or less falls back to threads raised to at least 1. For example,
    // threadsVk 0 and threads 0 give 1.
    fun effectiveThreadsVk(): Int =
        if (threadsVk > 0) threadsVk else threads.coerceAtLeast(1)

    // WB never falls back to threads. An unset value gives 1, and set values are capped at 18, the
    // same bound applyManualProvider uses.
    fun effectiveThreadsWb(): Int =
        if (threadsWb > 0) threadsWb.coerceAtMost(18) else 1

    companion object {
        const val DEFAULT_LOCAL_PORT = "127.0.0.1:9000"
        const val DEFAULT_THREADS = 10
        const val DEFAULT_STREAMS_PER_CRED = 2
        /** Авто-таймаут больше, если используется VK. */
        const val CONNECT_TIMEOUT_AUTO = 0
        /**
         * Automatic timeouts returned by autoConnectTimeoutSec: 15 seconds when VK is usable, 30
         * otherwise.
         */
        const val CONNECT_TIMEOUT_VK_SEC = 15
        const val CONNECT_TIMEOUT_NO_VK_SEC = 30
        /**
         * Clamp bounds for a manually set connectTimeoutSec in effectiveConnectTimeoutSec.
         */
        const val MIN_CONNECT_TIMEOUT_SEC = 5
        const val MAX_CONNECT_TIMEOUT_SEC = 120

        /**
         * Default value of wireGuardMtu.
         */
        const val WG_MTU = 1280
        const val MIN_WG_MTU = 1280
        const val MAX_WG_MTU = 1500
    }
}
