package com.belrilix.app.data.config

import org.json.JSONArray
import org.json.JSONObject

/**
 * Пресет производительности: провайдер, лимит используемых ссылок и число потоков.
 *
 * Пресет разработчика ([ID_DEVELOPER]) не накладывает своих значений, а только запоминается
 * в конфигурации. Остальные пресеты задают провайдер, лимит ссылок и число потоков.
 * `vk_call_links_used` хранит либо «все» ссылки пула, либо фиксированное число — если ссылок
 * в пуле меньше, берём сколько есть.
 */
data class PerformancePreset(
    val id: String,
    val name: String,
    val description: String = "",
    val isDefault: Boolean = false,
    val warning: Boolean = false,
    /** Провайдер. Пусто — взять из пулов. */
    val provider: String = "",
    /** Для provider=multi: режим. Пусто — взять из пулов. */
    val multiMode: String = "",
    /** Для provider=multi: набор провайдеров. Пусто — взять пул. */
    val providers: List<String> = emptyList(),
    val vkCallLinksUsed: VkCallLinksUsed = VkCallLinksUsed.All,
    val wbLinksUsed: VkCallLinksUsed = VkCallLinksUsed.All,
    /** Суммарное число потоков. */
    val threads: Int,
    /** Потоков на один аккаунт (streamsPerCred). */
    val threadsPerAccount: Int
) {

    val isDeveloper: Boolean get() = id == ID_DEVELOPER

    /**
     * Проецирует пресет на [config] поверх облачных пулов ссылок [pools].
     *
     * Для активных провайдеров ссылки берутся из пулов; выбор числа VK-ссылок — через
     * [VkLinkSelection]. Для пресета разработчика меняется только идентификатор пресета.
     */
    fun applyTo(config: ClientConfig, pools: CloudLinkPools = CloudLinkPools.from(config)): ClientConfig {
        // The developer preset ignores pools and every field. Only the id is stored, so the user's
        // manual provider, link and thread settings stay as they are.
        if (isDeveloper) return config.copy(performancePresetId = id)

        // При выключенном providersFollowPreset провайдер, режим и набор провайдеров
        // остаются пользовательскими.
        val followProvider = config.providersFollowPreset

        // Провайдер пресета; если не задан — из пулов, иначе vk.
        val presetProvider = Provider.normalize(provider.ifBlank { pools.provider }.ifBlank { "vk" })
        // When providersFollowPreset is off, the user's effective provider decides which pools are
        // consulted below, not the preset's provider.
        val preset = if (followProvider) presetProvider else config.effectiveProvider()

        // A non-multi provider always gets "mix" here. That value is only written back to the
        // config when following the preset.
        val multiMode = if (preset == "multi") {
            val source = if (followProvider) multiMode.ifBlank { pools.multiMode } else config.multiMode
            MultiMode.normalize(source)
        } else "mix"

        val multiProviders = if (preset == "multi") {
            if (followProvider) {
                Provider.normalizeList(providers.ifEmpty { pools.providers }).ifEmpty { Provider.DEFAULT_MULTI }
            } else config.effectiveProviders()
        } else emptyList()

        val activeProviders =
            if (preset == "multi") multiProviders else listOf(preset)
        // All becomes 0 here, which is how ProviderLinks and VkLinkSelection receive "use the
        // whole pool".
        val vkUsed = usedToCount(vkCallLinksUsed)

        // VK: для активного VK — выбор ссылок из пула с лимитом; иначе пул сохраняется,
        // а активные ссылки при followProvider сбрасываются.
        val vkConfig = if ("vk" in activeProviders) {
            VkLinkSelection.applyToConfig(config, pools.vk, vkUsed)
        } else {
            // The VK limit and pool are stored even while VK is inactive, so switching VK back on
            // later starts from the preset's limit.
            config.copy(
                vkLink = if (followProvider) "" else config.vkLink,
                vkCallLinks = if (followProvider) emptyList() else config.vkCallLinks,
                vkCallLinkPool = pools.vk.ifEmpty { config.vkCallLinkPool },
                vkLinkCount = vkUsed
            )
        }

        // WB: пул из облака или сохранённый, лимит — из пресета.
        val wbPool = pools.wb.ifEmpty { config.wbLinkPool }
        val wbUsed = usedToCount(wbLinksUsed)
        val presetWb = if ("wb" in activeProviders) {
            // При выключенном providersFollowPreset непустой выбор пользователя сохраняется.
            if (followProvider || config.wbLinks.isEmpty()) {
                // When following the preset, the WB selection is drawn again from the pool on
                // every apply instead of keeping earlier links.
                ProviderLinks.pick(wbPool, wbUsed, randomize = true)
            } else config.wbLinks
        } else if (followProvider) {
            emptyList()
        } else {
            // WB неактивен: ссылки пользователя не трогаем.
            config.wbLinks
        }
        // Yandex: для активного провайдера — весь пул.
        val yandexPool = pools.yandex.ifEmpty { config.yandexLinkPool }
        // Yandex has no limit in the preset, so an active Yandex provider gets every pooled link.
        val yandexActive = if ("yandex" in activeProviders) yandexPool
        else if (followProvider) emptyList()
        else config.yandexLinks

        // Потоки: не меньше одного; потоков на аккаунт — не больше общего числа.
        val rawThreads = threads.coerceAtLeast(1)
        // Example: threads=4 and threadsPerAccount=6 give 4 and 4. threads=0 becomes 1 and 1.
        val rawThreadsPerAccount = threadsPerAccount.coerceAtLeast(1).coerceAtMost(rawThreads)

        return vkConfig.copy(
            provider = if (followProvider) preset else config.provider,
            multiMode = if (followProvider) multiMode else config.multiMode,
            providers = if (followProvider) multiProviders else config.providers,
            wbLinks = presetWb,
            wbLinkPool = wbPool,
            wbLinkCount = wbUsed,
            yandexLinks = yandexActive,
            yandexLinkPool = yandexPool,
            // Пустые куки из пулов не затирают сохранённые.
            yandexCookie = pools.yandexCookie.ifBlank { config.yandexCookie },
            threadsVk = pools.threadsVk,
            threadsWb = pools.threadsWb,
            threads = rawThreads,
            streamsPerCred = rawThreadsPerAccount,
            performancePresetId = id
        )
    }

    /**
     * Проверяет, соответствует ли сохранённая конфигурация пресету. [pools] должны совпадать
     * с теми, на которые накладывался пресет при применении.
     */
    fun matches(config: ClientConfig, pools: CloudLinkPools = CloudLinkPools.from(config)): Boolean {
        if (isDeveloper) return config.performancePresetId == id
        if (config.performancePresetId != id) return false
        // Потоки сравниваем напрямую.
        val expectedStreamsPerCred = threadsPerAccount.coerceAtMost(threads)
        if (config.threads != threads || config.streamsPerCred != expectedStreamsPerCred) return false

        // Провайдер, режим и набор провайдеров проверяем только при providersFollowPreset.
        if (config.providersFollowPreset) {
            val presetProvider = Provider.normalize(provider.ifBlank { pools.provider }.ifBlank { "vk" })
            if (config.effectiveProvider() != presetProvider) return false
            if (presetProvider == "multi") {
                val pm = MultiMode.normalize(multiMode.ifBlank { pools.multiMode })
                if (MultiMode.normalize(config.multiMode) != pm) return false
                val pp = Provider.normalizeList(providers.ifEmpty { pools.providers }).ifEmpty { Provider.DEFAULT_MULTI }
                if (config.effectiveProviders() != pp) return false
            }
        }
        // Число выбранных ссылок проверяем для провайдеров, используемых конфигурацией.
        val activeProviders = config.effectiveProviders()
        if ("vk" in activeProviders) {
            val pool = VkLinkSelection.poolSize(config, pools.vk)
            val expectedVk = when (val u = vkCallLinksUsed) {
                is VkCallLinksUsed.All -> pool
                is VkCallLinksUsed.Count -> u.value.coerceIn(1, pool)
            }
            if (VkLinkSelection.resolvedCount(config, pools.vk) != expectedVk) return false
        }
        if ("wb" in activeProviders) {
            // This uses the same fallback to the saved pool as applyTo. The size must be the same
            // one that was used when the links were picked.
            val wbPool = pools.wb.ifEmpty { config.wbLinkPool }.size
            val expectedWb = ProviderLinks.resolvedCount(wbPool, usedToCount(wbLinksUsed))
            val configWb = ProviderLinks.resolvedCount(wbPool, config.wbLinkCount)
            // Совпадение либо по лимиту, либо по фактическому числу ссылок.
            if (configWb != expectedWb && config.effectiveWbLinks().size != expectedWb) return false
        }
        return true
    }

    /**
     * Blank or empty fields are left out, and fromJsonObject reads a missing key back as empty.
     * The id "developer" is written, but parsing rejects it, so it does not survive a round trip.
     */
    private fun toJsonObject(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        if (description.isNotBlank()) put("description", description)
        put("default", isDefault)
        put("warning", warning)
        if (provider.isNotBlank()) put("provider", provider)
        if (multiMode.isNotBlank()) put("multi_mode", multiMode)
        if (providers.isNotEmpty()) {
            put("providers", JSONArray().apply { providers.forEach { put(it) } })
        }
        // "max" is one of the strings parseLinksUsed reads back as All.
        when (val u = vkCallLinksUsed) {
            is VkCallLinksUsed.All -> put("vk_call_links_used", "max")
            is VkCallLinksUsed.Count -> put("vk_call_links_used", u.value)
        }
        when (val u = wbLinksUsed) {
            is VkCallLinksUsed.All -> put("wb_links_used", "max")
            is VkCallLinksUsed.Count -> put("wb_links_used", u.value)
        }
        put("threads", threads)
        put("threads_per_account", threadsPerAccount)
    }

    companion object {
        const val ID_DEVELOPER = "developer"

        fun developer(): PerformancePreset = PerformancePreset(
            id = ID_DEVELOPER,
            name = "Пресет разработчика",
            description = "Ручная настройка провайдеров, потоков и ссылок",
            isDefault = false,
            warning = false,
            provider = "vk",
            multiMode = "mix",
            providers = Provider.DEFAULT_MULTI,
            threads = 1,
            threadsPerAccount = 1
        )

        /** Разбирает один пресет; null, если объект битый/без id/threads. */
        fun fromJsonObject(o: JSONObject): PerformancePreset? {
            val id = o.optString("id", "").trim()
            // Any entry with the id "developer" is dropped. That preset only ever comes from
            // developer().
            if (id.isBlank() || id == ID_DEVELOPER) return null
            val threads = o.optInt("threads", 0)
            // A missing, zero or negative thread count rejects the whole entry instead of
            // defaulting it.
            if (threads <= 0) return null
            // Потоков на аккаунт: первое положительное значение из ключей-синонимов.
            val perAccount = sequenceOf("threads_per_account", "streams_per_account", "streams_per_cred")
                .map { o.optInt(it, 0) }
                .firstOrNull { it > 0 }
                ?.coerceAtLeast(1)
                ?: 1
            return PerformancePreset(
                id = id,
                name = o.optString("name", id).ifBlank { id },
                description = o.optString("description", "").trim(),
                isDefault = o.optBoolean("default", false),
                warning = o.optBoolean("warning", false),
                provider = o.optString("provider", "").trim(),
                multiMode = o.optString("multi_mode", "").trim(),
                providers = parseProviders(o),
                vkCallLinksUsed = parseLinksUsed(o, "vk_call_links_used"),
                wbLinksUsed = parseLinksUsed(o, "wb_links_used"),
                threads = threads,
                threadsPerAccount = perAccount
            )
        }

        /** Разбирает массив пресетов, пропуская битые записи. */
        fun parseList(arr: JSONArray?): List<PerformancePreset> {
            if (arr == null || arr.length() == 0) return emptyList()
            return buildList {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects, or that fail fromJsonObject, are skipped
                    // without stopping the loop.
                    fromJsonObject(arr.optJSONObject(i) ?: continue)?.let { add(it) }
                }
            }
        }

        /** Сериализует список в JSON-массив. */
        fun toJsonArray(presets: List<PerformancePreset>): JSONArray =
            JSONArray().apply { presets.forEach { put(it.toJsonObject()) } }

        /**
         * Выбор пресета: либо по сохранённому id, либо тот, что отмечен как default, либо первый.
         */
        fun pick(presets: List<PerformancePreset>, savedId: String?): PerformancePreset? {
            if (presets.isEmpty()) return null
            if (!savedId.isNullOrBlank()) {
                // A saved id that is no longer in the list falls through to the default preset,
                // and then to the first one.
                presets.firstOrNull { it.id == savedId }?.let { return it }
            }
            // When several presets are flagged default, the earliest one wins.
            return presets.firstOrNull { it.isDefault } ?: presets.first()
        }

        /** Встроенный запасной пресет. */
        fun legacyFallback(threads: Int = 12): PerformancePreset = PerformancePreset(
            id = "legacy",
            name = "Default",
            description = "",
            isDefault = true,
            warning = false,
            provider = "vk",
            vkCallLinksUsed = VkCallLinksUsed.All,
            wbLinksUsed = VkCallLinksUsed.All,
            threads = threads.coerceAtLeast(1),
            threadsPerAccount = 1
        )

        // ── приватные помощники ─────────────────────────────────────────────

        private fun parseProviders(o: JSONObject): List<String> {
            val arr = o.optJSONArray("providers")
            if (arr != null) {
                return buildList {
                    for (i in 0 until arr.length()) {
                        // Blank elements are dropped before normalisation. Non-string elements are
                        // read through optString.
                        val s = arr.optString(i)
                        if (s.isNotBlank()) add(s)
                    }
                }.let(Provider::normalizeList)
            }
            // Устойчивость к плоской строке вместо массива.
            val flat = o.optString("providers", "")
            // A flat string such as "vk, wb;yandex" is split on commas, spaces and semicolons.
            if (flat.isNotBlank()) {
                return Provider.normalizeList(
                    flat.split(',', ' ', ';')
                )
            }
            return emptyList()
        }

        /**
         * Разбирает «vk_call_links_used» / «wb_links_used»: «max»/«maximum»/«all»/"*"/отсутствие/пустое →
         * [VkCallLinksUsed.All]; >0 → [VkCallLinksUsed.Count]. Остальное (ноль, отрицательное, мусор) → All.
         */
        private fun parseLinksUsed(o: JSONObject, key: String): VkCallLinksUsed {
            // A missing key and an explicit JSON null both mean All.
            if (!o.has(key) || o.isNull(key)) return VkCallLinksUsed.All
            val raw = o.get(key)
            return when (raw) {
                is Int -> if (raw > 0) VkCallLinksUsed.Count(raw) else VkCallLinksUsed.All
                is Long -> if (raw > 0L) VkCallLinksUsed.Count(raw.toInt()) else VkCallLinksUsed.All
                is String -> {
                    val v = raw.trim()
                    when {
                        // The words are matched case-insensitively after trimming, so " MAX "
                        // counts as All.
                        v.isBlank() || v.equals("max", true) || v.equals("maximum", true) ||
                            v.equals("all", true) || v == "*" -> VkCallLinksUsed.All
                        else -> v.toIntOrNull()?.takeIf { it > 0 }?.let(VkCallLinksUsed::Count)
                            ?: VkCallLinksUsed.All
                    }
                }
                else -> VkCallLinksUsed.All
            }
        }

        /** [VkCallLinksUsed] → число для [ProviderLinks]: All → 0, Count → значение. */
        private fun usedToCount(used: VkCallLinksUsed): Int = when (used) {
            is VkCallLinksUsed.All -> 0
            is VkCallLinksUsed.Count -> used.value
        }
    }
}
