package com.belrilix.app.domain.config

import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.CloudConfig
import com.belrilix.app.domain.client.ClientRepository
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Облачный конфиг клиентского API: общий и по сервисам, с кэшем в настройках; прошивает ключ
 * профиля в конфиг сервера.
 */
class CloudConfigRepository(
    internal val prefs: AppPreferences,
    private val clientRepository: ClientRepository,
) {
    /** Общий конфиг при пустом [serviceName], иначе конфиг сервиса. */
    suspend fun fetch(serviceName: String): CloudConfig = fetchConfigBody(serviceName)

    suspend fun fetchForService(serviceName: String): CloudConfig = fetchForServiceBody(serviceName)

    suspend fun cachedForService(serviceName: String): CloudConfig? = prefs.loadXTurnConfig(serviceName)

    suspend fun cachedOrFallback(): CloudConfig = prefs.loadCloudConfig() ?: CloudConfig.FALLBACK

    /** Конфиг ключа [keyId] сервиса [serviceName] — в клиентский конфиг сервера [serverId], с пулами сервиса. */
    suspend fun applyProfileKey(serverId: String, serviceName: String, configText: String, keyId: Int) {
        val cloud = serviceName.takeIf { it.isNotBlank() }?.let { cachedForService(it) } ?: cachedOrFallback()
        prefs.updateServer(serverId) { server ->
            server.copy(
                client = server.client.withServicePools(cloud.pools)
                    .copy(wireGuardConfig = configText, profileKeyId = keyId, cloudServiceName = serviceName),
            )
        }
    }

    /** GET config: общий при пустом [serviceName], иначе с `service_name`. */
    internal suspend fun fetchRemote(serviceName: String): CloudConfig = withContext(Dispatchers.IO) {
        val query = if (serviceName.isBlank()) "" else "?service_name=" + URLEncoder.encode(serviceName, Charsets.UTF_8.name())
        val text = clientRepository.getText(ClientRepository.CLIENT_API + "/config" + query, auth = prefs.clientToken())
        CloudConfig.fromJson(text) ?: throw IOException("bad cloud config")
    }
}
