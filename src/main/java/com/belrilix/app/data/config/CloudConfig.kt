/*
 * Holds the cloud link pools and performance presets, and converts them to and from one flat JSON
 * object with snake_case keys. toJson writes every pool field and the presets array under fixed
 * keys. fromJson reads the same keys back into a CloudLinkPools, so text written by toJson
 * restores the same pools, except that blank links are dropped.
 */
package com.belrilix.app.data.config

import org.json.JSONArray
import org.json.JSONObject

/** Облачная конфигурация: пулы ссылок провайдеров, потоки и пресеты производительности. */
data class CloudConfig(
    val pools: CloudLinkPools = CloudLinkPools(),
    val presets: List<PerformancePreset> = emptyList(),
) {
    /**
     * A shortcut to pools.vk, read again on each access.
     */
    val vkCallLinks: List<String> get() = pools.vk

    /** Keeps own presets; without any, takes those of [other]. */
    fun withPresetsFrom(other: CloudConfig): CloudConfig = copy(presets = presets.ifEmpty { other.presets })

    companion object {
        /** Built-in config used when nothing was fetched or cached. */
        val FALLBACK = CloudConfig(presets = listOf(PerformancePreset.legacyFallback()))

        // These keys must match the ones fromJson reads, or a field written here comes back as its
        // default on the next load.
        fun toJson(config: CloudConfig): String = JSONObject().apply {
            val pools = config.pools
            put("vk_call_links", JSONArray(pools.vk))
            put("wb_links", JSONArray(pools.wb))
            put("yandex_links", JSONArray(pools.yandex))
            put("yandex_cookie", pools.yandexCookie)
            put("provider", pools.provider)
            put("multi_mode", pools.multiMode)
            put("providers", JSONArray(pools.providers))
            put("threads_vk", pools.threadsVk)
            put("threads_wb", pools.threadsWb)
            put("presets", PerformancePreset.toJsonArray(config.presets))
        }.toString()

        /** Null for text that is not a JSON object; missing fields take their defaults. */
        fun fromJson(raw: String): CloudConfig? = runCatching {
            val o = JSONObject(raw)
            // Each opt reader falls back on its own, so one missing key does not reject the rest
            // of the object.
            val pools = CloudLinkPools(
                vk = strings(o.optJSONArray("vk_call_links")),
                wb = strings(o.optJSONArray("wb_links")),
                yandex = strings(o.optJSONArray("yandex_links")),
                yandexCookie = o.optString("yandex_cookie", ""),
                provider = o.optString("provider", ""),
                multiMode = o.optString("multi_mode", ""),
                providers = strings(o.optJSONArray("providers")),
                threadsVk = o.optInt("threads_vk", 0),
                threadsWb = o.optInt("threads_wb", 0),
            )
            // A missing presets key passes null to PerformancePreset.parseList, which decides what
            // that gives.
            CloudConfig(
                pools = pools,
                presets = PerformancePreset.parseList(o.optJSONArray("presets")),
            )
        }.getOrNull()

        // A null array gives an empty list, and blank entries are dropped, e.g. ["a", "", " "]
        // gives ["a"].
        private fun strings(arr: JSONArray?): List<String> =
            if (arr == null) emptyList() else (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }
}
