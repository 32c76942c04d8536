/*
 * Robolectric tests that drive ProxyService the way Android would and check the state it
 * publishes. Each test stores an active server through AppPreferences, then calls start on the
 * ProxyViewModel from Koin. It then takes the start intent the shadow application recorded and
 * builds the service from it. The tests watch the shared ProxyStore status flow, the Mobile core
 * state and the notification. A loopback ServerSocket is the server's peer, and closing it before
 * a test turns every dial into a failure. tearDown closes that socket and stops the core, so the
 * next test starts from an idle core.
 */
package com.belrilix.app.service

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.server.Server
import com.belrilix.app.domain.proxy.ProxyPhase
import com.belrilix.app.domain.proxy.ProxyStatus
import com.belrilix.app.domain.proxy.ProxyStore
import com.belrilix.app.viewmodel.proxy.ProxyViewModel
import com.belrilix.core.mobile.Mobile
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ProxyServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The active server's peer: a port on this machine. */
    private val peer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    @After
    fun tearDown() {
        peer.close()
        // The core is process-wide, so a run left connecting or connected would leak into the next
        // test's Mobile.getState assertions.
        Mobile.stop()
    }

    /**
     * Stores a ClientConfig aimed at the loopback port and marks it active, so the ProxyViewModel
     * start picks it up. runBlocking finishes the store write before the test goes on. The vkLink
     * default has a form the core accepts; passing another link lets a test make the config
     * unusable.
     */
    private fun activate(port: Int, vkLink: String = "https://vk.com/call/join/abc") = runBlocking {
        val client = ClientConfig(
            serverAddress = "127.0.0.1:$port",
            vkCallLinks = listOf(vkLink),
            threadsVk = 3,
            wireGuardConfig = "[Interface]\nAddress = 10.8.0.2/32\nDNS = 10.8.0.1\n[Peer]\nAllowedIPs = 0.0.0.0/0\n",
        )
        GlobalContext.get().get<AppPreferences>().addServer(Server("s", "Тест", client), activate = true)
    }

    private fun proxyViewModel(): ProxyViewModel = GlobalContext.get().get()

    /** Runs the service the launcher asked Android to start, as Android would. */
    private fun startedService(): ServiceController<ProxyService> {
        // nextStartedService removes the intent from the shadow's queue, so each start the
        // launcher requested can be taken only once.
        val intent = shadowOf(app).nextStartedService
        assertEquals(ProxyService::class.java.name, intent.component?.className)
        // create then startCommand with flags 0 and startId 1 replays the lifecycle Android runs
        // for a started service.
        return Robolectric.buildService(ProxyService::class.java, intent).create().startCommand(0, 1)
    }

    private fun awaitStatus(done: (ProxyStatus) -> Boolean) =
        runBlocking { withTimeout(10_000) { ProxyStore.status.first(done) } }

    /** What the service does on its own threads shows a moment later. */
    private fun eventually(check: () -> Boolean) {
        // Polls every 20 ms for up to 10 s. The final assertTrue runs the check once more, so a
        // timeout fails the test instead of passing silently.
        val deadline = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(check())
    }

    @Test
    fun startConnectsWithTheActiveServerAndStopReturnsToIdle() {
        activate(peer.localPort)
        val phases = mutableListOf<ProxyPhase>()
        // Dispatchers.Unconfined runs the collector in the emitting thread without dispatching.
        // The phases are then recorded as they come, not after the test thread yields.
        val recorder = CoroutineScope(Dispatchers.Unconfined)
        recorder.launch { ProxyStore.status.collect { phases += it.phase } }
        val viewModel = proxyViewModel()

        viewModel.start()
        val service = startedService()
        val connected = awaitStatus { it.phase == ProxyPhase.Connected }
        recorder.cancel()

        // Only the last two phases are checked, because the list can start with whatever value the
        // StateFlow held when collection began.
        assertEquals(listOf(ProxyPhase.Connecting, ProxyPhase.Connected), phases.takeLast(2))
        // The core dialled the active server's peer once per VK thread, inside the WireGuard tunnel.
        peer.soTimeout = 5_000
        // threadsVk is 3, so three inbound connections are expected. The 5 s soTimeout makes
        // accept throw instead of blocking forever if a dial never comes.
        repeat(3) { peer.accept() }
        assertEquals(3L, connected.active)
        assertEquals(Mobile.getState().total, connected.total)
        assertTrue(Mobile.tunnelStats().up)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        eventually {
            // The service updates its notification from its own threads, so the text is polled
            // until it reports three of the total streams.
            shadowOf(notifications.getNotification(ProxyNotifier.ID)).contentText.startsWith("Потоки: 3 из")
        }

        viewModel.stop()
        // stop only asks Android to stop the service. destroy then runs onDestroy, which must
        // reset ProxyStore to a default ProxyStatus and leave the core idle.
        assertEquals(ProxyService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        assertEquals(ProxyStatus(), ProxyStore.status.value)
        assertEquals(Mobile.StateIdle, Mobile.getState().state)
    }

    @Test
    fun broadcastsStartAndStopTheService() {
        // setPackage makes each broadcast explicit to this app, and idling the main looper
        // delivers it to the receiver before the service queue is read.
        app.sendBroadcast(Intent("com.xgrk.turn.START_PROXY").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ProxyService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        app.sendBroadcast(Intent("com.xgrk.turn.STOP_PROXY").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ProxyService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun fatalCoreErrorRetriesOnceWithDohThenEndsInError() {
        val port = peer.localPort
        // Nobody listens there any more: every dial of the core fails.
        peer.close()
        activate(port)

        proxyViewModel().start()
        val service = startedService()
        // The service stops itself after the failure. Waiting for stopSelf means the final status
        // has been written.
        eventually { shadowOf(service.get()).isStoppedBySelf }
        val status = ProxyStore.status.value
        assertEquals(ProxyPhase.Error, status.phase)
        // The error text comes from the last attempt, which used DoH. The log line checked next
        // shows an earlier attempt with automatic DNS, so exactly that retry order is asserted.
        assertTrue(status.error, status.error!!.startsWith("dial 127.0.0.1:$port (dns doh)"))
        assertTrue(ProxyStore.logs.value.any { "dial 127.0.0.1:$port (dns auto)" in it })
        assertEquals(Mobile.StateIdle, Mobile.getState().state)
        service.destroy()
    }

    @Test
    fun configTheCoreCannotUseEndsInErrorWithoutStarting() {
        // No provider has a usable link.
        activate(peer.localPort, vkLink = "https://example.org/call")

        proxyViewModel().start()
        val service = startedService()
        eventually { shadowOf(service.get()).isStoppedBySelf }
        // The core rejects the config before any dial, so the status holds only the config error
        // and the core state never leaves idle.
        assertEquals(ProxyStatus(phase = ProxyPhase.Error, error = "config: no provider has links"), ProxyStore.status.value)
        assertEquals(Mobile.StateIdle, Mobile.getState().state)
        service.destroy()
    }
}
