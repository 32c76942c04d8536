/*
 * Fetches one service's config with presets merged in and caches it under that service name.
 */
package com.belrilix.app.domain.config

import com.belrilix.app.data.config.CloudConfig

internal suspend fun CloudConfigRepository.fetchForServiceBody(serviceName: String): CloudConfig {
    // Blank names throw IllegalArgumentException before any network call.
    require(serviceName.isNotBlank()) { "service_name required" }
    // Пресеты подмешиваем из сохранённого общего конфига (или FALLBACK)
    val remote = runCatching { fetchRemote(serviceName) }
        .map { it.withPresetsFrom(prefs.loadCloudConfig() ?: CloudConfig.FALLBACK) }
    if (remote.isFailure) {
        // Without a cached copy, the original fetch exception is rethrown.
        return prefs.loadXTurnConfig(serviceName) ?: throw requireNotNull(remote.exceptionOrNull())
    }
    val config = requireNotNull(remote.getOrNull())
    prefs.saveXTurnConfig(serviceName, config)
    return config
}
