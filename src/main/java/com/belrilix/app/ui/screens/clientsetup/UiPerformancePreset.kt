package com.belrilix.app.ui.screens.clientsetup

import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.config.VkLinkSelection

// Пресеты параметров производительности клиента
enum class UiPerformancePreset(
    val threads: Int,
    val streamsPerCred: Int,
    /**
     * Сколько линков задействуется из пула (поле linkCount).
     * STABLE — один линк, FAST — три; FAST_PLUS (0) — «авто», берём все доступные.
     */
    val linkCount: Int
) {
    STABLE(10, 2, 1),
    FAST(10, 3, 3),
    /**
     * A linkCount of 0 selects every link in the pool.
     */
    FAST_PLUS(12, 12, 0);

    // Применить все настройки пресета к конфигу; streamsPerCred не превышает threads
    fun applyTo(config: ClientConfig, cloudVkLinks: List<String> = emptyList()): ClientConfig =
        VkLinkSelection.applyToConfig(config, cloudVkLinks, linkCount).copy(
            threads = threads,
            streamsPerCred = streamsPerCred.coerceAtMost(threads)
        )

    // Конфиг соответствует этому пресету, только если совпадают threads, streamsPerCred
    // и число выбранных линков
    fun matches(config: ClientConfig, cloudVkLinks: List<String>): Boolean {
        // Compared without coercion; every preset keeps streamsPerCred within threads, so applyTo
        // output still matches.
        if (config.threads != threads || config.streamsPerCred != streamsPerCred) return false
        val pool = VkLinkSelection.poolSize(config, cloudVkLinks)
        // Zero means the whole pool; otherwise clamp to the pool, so FAST with a two-link pool
        // expects 2.
        val expected = if (linkCount <= 0) pool else linkCount.coerceIn(1, pool)
        return VkLinkSelection.resolvedCount(config, cloudVkLinks) == expected
    }

    companion object {
        val ALL = entries.toList()
    }
}
