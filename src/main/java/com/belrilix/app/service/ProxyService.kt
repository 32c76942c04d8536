package com.belrilix.app.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.belrilix.app.R
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.config.CloudConfig
import com.belrilix.app.domain.config.CloudConfigRepository
import com.belrilix.app.domain.proxy.ProxyEngine
import com.belrilix.app.domain.proxy.ProxyPhase
import com.belrilix.app.domain.proxy.ProxyStatus
import com.belrilix.app.domain.proxy.ProxyStore
import com.belrilix.core.mobile.Mobile
import com.belrilix.core.mobile.Protector
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Прокси-сервис переднего плана. Запускает ядро с конфигом активного сервера; в режиме WireGuard
 * он ещё и VPN: строит туннель по конфигу, как его прочло ядро, и защищает сокеты ядра от туннеля.
 */
class ProxyService : VpnService(), Protector {
    val engine: ProxyEngine by lazy(proxyEngineProvider(null, null))
    private val prefs: AppPreferences by lazy(appPreferencesProvider(null, null))
    private val cloudConfig: CloudConfigRepository by lazy(cloudConfigProvider(null, null))
    val notifier by lazy { ProxyNotifier(this) }

    @Volatile
    var stopping = false

    /** Сессия идёт через WireGuard-туннель. */
    @Volatile
    var tunnelMode = false

    @Volatile
    var lastStartId = 0

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + ProxyServiceExceptionHandler(this))

    // Запуск, повтор через DoH и остановка сессии не перекрываются.
    private val session = Mutex()
    private var sessionId = 0L
    private var tunnel: ParcelFileDescriptor? = null

    /** Конфиги идущей сессии, для повтора через DoH. */
    private var client: ClientConfig? = null
    private var cloud = CloudConfig.FALLBACK
    private var dohTried = false

    override fun onCreate() {
        super.onCreate()
        // Новый сервис начинает с подключения: ошибка прошлой сессии не должна его остановить.
        ProxyStore.update { ProxyStatus(phase = ProxyPhase.Connecting) }
        scope.launch { ProxyStore.status.collect(ObserveStatusCollector(this@ProxyService)) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        startForeground(ProxyNotifier.ID, notifier.build(ProxyStore.status.value, tunnelMode))
        scope.launch { connect() }
        return START_STICKY
    }

    /** Один повтор сессии с DNS через DoH после фатальной ошибки ядра, если режим DNS автоматический. */
    suspend fun retryWithDoh(error: String?): Boolean = session.withLock {
        val client = client ?: return false
        if (dohTried || sessionId == 0L || client.dnsMode != "auto") return false
        dohTried = true
        Log.i(TAG, "retry with DoH after: $error")
        sessionId = engine.start(client.copy(dnsMode = "doh"), cloud, this, tunnel?.fd?.toLong())
        true
    }

    suspend fun shutdown(reason: String) = session.withLock {
        stopping = true
        Log.i(TAG, "shutdown: $reason")
        stopEngineForShutdown(sessionId)
        sessionId = 0L
        tunnel?.close()
        tunnel = null
    }

    fun fail(message: String) {
        ProxyStore.fail(message)
    }

    override fun protect(fd: Long): Boolean = protect(fd.toInt())

    override fun onDestroy() {
        stopping = true
        stopEngineForDestroy(sessionId)
        tunnel?.close()
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun connect() = session.withLock {
        stopping = false
        val client = prefs.clientConfigFlow.first()
        // Облачный конфиг — последний сохранённый: сервиса ключа, иначе общий.
        cloud = client.cloudServiceName.takeIf { it.isNotBlank() }?.let { cloudConfig.cachedForService(it) }
            ?: cloudConfig.cachedOrFallback()
        this.client = client
        dohTried = false
        tunnelMode = client.wireGuardActive
        val old = tunnel
        tunnel = if (tunnelMode) openTunnel(client) ?: return@withLock else null
        sessionId = engine.start(client, cloud, this, tunnel?.fd?.toLong())
        if (old != tunnel) old?.close()
    }

    /** Туннель по WireGuard-конфигу [client]; null — VPN не разрешён (ошибка уже в [ProxyStore]). */
    private fun openTunnel(client: ClientConfig): ParcelFileDescriptor? {
        val params = Mobile.parseTunnelConfig(client.wireGuardConfig, 0)
        val builder = Builder().setSession(client.wireGuardTunnelName).setMtu(client.wireGuardMtu)
        cidrs(params.addresses).forEach { (ip, prefix) -> builder.addAddress(ip, prefix) }
        cidrs(params.allowedIPs).forEach { (ip, prefix) -> builder.addRoute(ip, prefix) }
        list(params.dns).forEach { builder.addDnsServer(InetAddress.getByName(it)) }
        // Удалённое приложение в списке split-туннеля пропускается.
        when (client.splitTunnelMode) {
            "include" -> list(client.splitTunnelApps).forEach { runCatching { builder.addAllowedApplication(it) } }
            "exclude" -> list(client.splitTunnelApps).forEach { runCatching { builder.addDisallowedApplication(it) } }
        }
        return builder.establish() ?: run {
            fail(getString(R.string.notif_proxy_vpn_permission))
            null
        }
    }

    private fun list(value: String) = value.split(',', ' ', '\n').filter { it.isNotBlank() }

    /** `10.0.0.2/32, fd00::2/128` → адрес и длина префикса; без префикса — весь адрес. */
    private fun cidrs(value: String) = list(value).map {
        val ip = InetAddress.getByName(it.substringBefore('/'))
        ip to (it.substringAfter('/', "").toIntOrNull() ?: (ip.address.size * 8))
    }

    private companion object {
        const val TAG = "ProxyService"
    }
}
