/*
 * Fetches the general cloud config, passing non-blank service names to fetchForService and caching
 * successful remote results.
 */
package com.belrilix.app.domain.config

import com.belrilix.app.data.config.CloudConfig

internal suspend fun CloudConfigRepository.fetchConfigBody(serviceName: String): CloudConfig {
    if (serviceName.isNotBlank()) return fetchForService(serviceName)
    val remote = runCatching { fetchRemote("") }
    // Failures fall back to the cache, then FALLBACK.
    if (remote.isFailure) return prefs.loadCloudConfig() ?: CloudConfig.FALLBACK
    val config = requireNotNull(remote.getOrNull())
    prefs.saveCloudConfig(config)
    return config
}
