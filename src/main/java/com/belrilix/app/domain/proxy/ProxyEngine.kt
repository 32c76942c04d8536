package com.belrilix.app.domain.proxy

import android.content.Context
import com.belrilix.app.data.DnsList
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.config.CloudConfig
import com.belrilix.core.mobile.EventSink
import com.belrilix.core.mobile.Mobile
import com.belrilix.core.mobile.Protector
import com.belrilix.core.mobile.TunnelSnapshot
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ведёт ядро ([Mobile]): запускает сессию с конфигом активного сервера и облачным конфигом,
 * останавливает её и переносит события и метрики ядра в [ProxyStore].
 */
class ProxyEngine(context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sessions = AtomicLong()

    /** Текущая сессия; 0 — ядро остановлено, и его события не учитываются. */
    @Volatile
    private var session = 0L

    @Volatile
    private var tunnel = false

    private var metrics: Job? = null

    private val sink = object : EventSink {
        override fun onLog(level: String, msg: String, tsMillis: Long) {
            ProxyStore.appendLog(String.format(Locale.ROOT, "%tT [%s] %s", tsMillis, level, msg))
        }

        override fun onState(state: String, streams: Long, total: Long, errMsg: String) {
            if (session != 0L) ProxyStore.update { it.withCore(state, streams, total, errMsg) }
        }

        // Ожидание капчи ядро сообщает и фазой captcha в onState.
        override fun onCaptcha(url: String) = Unit
    }

    init {
        Mobile.setEventSink(sink)
        Mobile.setStateDir(context.filesDir.path)
    }

    /**
     * Запускает сессию ядра с конфигом [client], дополненным пулами облачного конфига [cloud], и
     * возвращает её id; 0 — ядро не приняло конфиг (ошибка уже в [ProxyStore]). С [tunnelFd] ядро
     * ведёт WireGuard-туннель на этом дескрипторе. Идущая сессия перезапускается.
     */
    suspend fun start(client: ClientConfig, cloud: CloudConfig, protector: Protector, tunnelFd: Long?): Long =
        withContext(Dispatchers.IO) {
            ProxyStore.setLogsEnabled(client.logsEnabled)
            val config = coreConfig(client.withServicePools(cloud.pools))
            val problem = Mobile.validateConfig(config)
            val running = session != 0L
            // События старой сессии дальше не учитываются.
            session = 0L
            if (running && (problem.isNotEmpty() || tunnelFd == null)) Mobile.stop()
            if (problem.isNotEmpty()) {
                ProxyStore.fail(problem)
                return@withContext 0L
            }
            val args = Mobile.configToArgs(config)
            val id = sessions.incrementAndGet()
            tunnel = tunnelFd != null
            session = id
            ProxyStore.update { ProxyStatus(phase = ProxyPhase.Connecting) }
            Mobile.setProtect(protector)
            when {
                tunnelFd == null -> Mobile.start(args)
                running -> Mobile.restart(args, tunnelFd)
                else -> Mobile.startTunnel(args, tunnelFd)
            }
            id
        }

    /** Останавливает сессию [sessionId], если она ещё текущая; фаза Error с её текстом остаётся. */
    suspend fun stop(sessionId: Long) = withContext(Dispatchers.IO) {
        if (sessionId == 0L || sessionId != session) return@withContext
        session = 0L
        Mobile.stop()
        ProxyStore.update { if (it.phase == ProxyPhase.Error) it else ProxyStatus() }
    }

    /** Пока метрики видны, раз в секунду переносит скорости в [ProxyStore]. */
    fun setMetricsVisible(visible: Boolean) {
        metrics?.cancel()
        metrics = if (visible) scope.launch { pollMetrics() } else null
    }

    /** Лог ядра для файла: версия ядра и всё, что оно записало; null — записей нет. */
    fun exportLogs(): String? =
        Mobile.dumpLogs().takeIf { it.isNotBlank() }?.let { "core ${Mobile.version()}\n$it\n" }

    fun clearLogs() {
        Mobile.clearLogs()
        ProxyStore.clearLogs()
    }

    private suspend fun pollMetrics() {
        var last: TunnelSnapshot? = null
        while (true) {
            if (session != 0L) {
                // В туннеле трафик идёт через WireGuard: скорость — прирост его счётчиков за секунду.
                val (rx, tx) = if (tunnel) {
                    val now = Mobile.tunnelStats()
                    val prev = last ?: now
                    last = now
                    (now.rxBytes - prev.rxBytes).coerceAtLeast(0) to (now.txBytes - prev.txBytes).coerceAtLeast(0)
                } else {
                    Mobile.getState().let { it.rxRate to it.txRate }
                }
                ProxyStore.update { it.copy(rxRate = rx, txRate = tx) }
            }
            delay(1000)
        }
    }

    private fun ProxyStatus.withCore(state: String, streams: Long, total: Long, errMsg: String): ProxyStatus {
        val phase = when (state) {
            Mobile.StateConnecting -> ProxyPhase.Connecting
            Mobile.StateConnected -> ProxyPhase.Connected
            Mobile.StateCaptcha -> ProxyPhase.Captcha
            Mobile.StateError -> ProxyPhase.Error
            else -> ProxyPhase.Idle
        }
        return copy(
            phase = phase,
            active = streams,
            total = total,
            error = errMsg.ifEmpty { null },
            connectedSince = if (phase == ProxyPhase.Connected) connectedSince ?: System.currentTimeMillis() else null,
        )
    }

    /** Конфиг ядра: его defaultConfigJSON с полями клиентской конфигурации. */
    internal fun coreConfig(client: ClientConfig): String = JSONObject(Mobile.defaultConfigJSON())
        .put("peer", client.serverAddress)
        .put("listen", client.localPort)
        .put("providers", JSONArray(client.providersForCore()))
        .put("multi_mode", client.multiMode)
        .put("vk_links", JSONArray(client.effectiveVkLinks()))
        .put("wb_links", JSONArray(client.effectiveWbLinks()))
        .put("yandex_links", JSONArray(client.effectiveYandexLinks()))
        .put("yandex_cookie", client.yandexCookie)
        .put("threads_vk", client.effectiveThreadsVk())
        .put("threads_wb", client.effectiveThreadsWb())
        .put("streams_per_cred", client.streamsPerCred)
        .put("connect_timeout_sec", client.effectiveConnectTimeoutSec())
        .put("udp", client.useUdp)
        .put("manual_captcha", client.manualCaptcha)
        .put("browser", client.browser)
        .put("dns_mode", client.dnsMode)
        .put("dns", JSONArray(DnsList.normalize(client.customDns)))
        .put("client_id", client.clientId)
        .put("debug", client.debugMode)
        .toString()
}
