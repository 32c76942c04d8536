/*
 * Chooses which VK call links a client config uses: pool picks the candidate list, resolvedCount
 * sizes it, and applyToConfig writes a chosen subset into a config copy. A count of zero or below
 * means all links.
 */
package com.belrilix.app.data.config

object VkLinkSelection {
    const val COUNT_ALL = 0

    fun pool(config: ClientConfig, cloudLinks: List<String> = emptyList()): List<String> {
        val cloud = cloudLinks.filter { it.isNotBlank() }
        val stored = config.vkCallLinkPool.filter { it.isNotBlank() }
        val active = config.vkCallLinks.filter { it.isNotBlank() }
        // Sources are tried in order: cloud links, stored pool, active links, then the single
        // vkLink; only the first non-empty one is used.
        val raw = cloud.ifEmpty { stored.ifEmpty { active } }
            .ifEmpty { listOfNotNull(config.vkLink.takeIf { it.isNotBlank() }) }
        return ProviderLinks.normalizeAll(raw, "vk")
    }

    fun poolSize(config: ClientConfig, cloudLinks: List<String> = emptyList()): Int =
        pool(config, cloudLinks).size.coerceAtLeast(1)

    fun resolvedCount(config: ClientConfig, cloudLinks: List<String> = emptyList()): Int {
        val size = pool(config, cloudLinks).size
        if (size == 0) return 0
        // Example: with 5 links, count 0 or 8 gives 5 and count 2 gives 2.
        return if (config.vkLinkCount <= COUNT_ALL) size else config.vkLinkCount.coerceIn(1, size)
    }

    fun applyToConfig(
        config: ClientConfig,
        cloudLinks: List<String> = emptyList(),
        linkCount: Int = config.vkLinkCount,
        shuffle: Boolean = true,
    ): ClientConfig {
        val cloud = cloudLinks.filter { it.isNotBlank() }
        val source = pool(
            config.copy(vkCallLinkPool = cloud.ifEmpty { config.vkCallLinkPool }),
            cloudLinks,
        )
        // The stored pool keeps cloud links when given, else the existing non-blank pool, else the
        // resolved source.
        val poolToStore = cloud.ifEmpty {
            config.vkCallLinkPool.filter { it.isNotBlank() }.ifEmpty { source }
        }
        if (source.isEmpty()) {
            return config.copy(
                vkLink = config.vkLink.trim(),
                vkCallLinks = emptyList(),
                vkCallLinkPool = poolToStore,
                vkLinkCount = linkCount,
            )
        }
        val total = source.size
        val count = if (linkCount <= COUNT_ALL) total else linkCount.coerceIn(1, total)
        val chosen = when {
            count >= total -> source
            shuffle -> source.shuffled().take(count)
            else -> source.take(count)
        }
        val primary = chosen.first()
        return config.copy(
            vkLink = primary,
            vkCallLinks = if (chosen.size <= 1) emptyList() else chosen,
            vkCallLinkPool = poolToStore,
            vkLinkCount = linkCount,
        )
    }
}
