/*
 * Robolectric UI tests for the Home screen of MainActivity. They cover the hero start and stop
 * button with VPN consent, the servers sheet, the call link editor, the split-tunnel chip and the
 * empty state's first-run prompts. Servers go straight into AppPreferences before launch, the
 * first one active. A loopback ServerSocket is each server's peer, so a started ProxyService can
 * connect. ProxyStore is reset before each test and the core is stopped after it, because both
 * outlive a single test. Writes made from the UI land off the main thread, so the tests poll the
 * preferences until they match.
 */
package com.belrilix.app.ui.screens.home

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belrilix.app.MainActivity
import com.belrilix.app.R
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.server.Server
import com.belrilix.app.domain.proxy.ProxyStatus
import com.belrilix.app.domain.proxy.ProxyStore
import com.belrilix.app.service.ProxyService
import com.belrilix.core.mobile.Mobile
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Bound to a free loopback port and listening from construction on, so the started proxy has a
     * peer to dial.
     */
    private val peer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val prefs: AppPreferences get() = GlobalContext.get().get()

    @Before
    fun resetProxy() = ProxyStore.update { ProxyStatus() }

    @After
    fun tearDown() {
        peer.close()
        // Stopping the core ends any session the hero started, leaving it idle for the next test.
        Mobile.stop()
    }

    private fun text(id: Int) = app.getString(id)

    private fun addServers(vararg servers: Server) = runBlocking {
        // Only the server at index 0 is activated. The rest are added without changing the active
        // one.
        servers.forEachIndexed { i, server -> prefs.addServer(server, activate = i == 0) }
    }

    private fun client(key: Boolean = true) = ClientConfig(
        serverAddress = "127.0.0.1:${peer.localPort}",
        vkCallLinks = listOf("https://vk.com/call/join/abc"),
        vkLink = "https://vk.com/call/join/abc",
        wireGuardConfig = if (key) "[Interface]\nAddress = 10.8.0.2/32\n[Peer]\nAllowedIPs = 0.0.0.0/0\n" else "",
    )

    /** The app as the launcher starts it; Home is its start destination. */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    private fun waitForText(value: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty()
    }

    /** Idles the UI until [condition] holds; writes finish off the main thread. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        // Each pass idles Compose first, so pending recomposition and effects run before the
        // condition is read. check throws once 5 s have passed.
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(20)
        }
    }

    /** The sheet's title lies below the tab bar at the peek height: it is dragged up by its handle. */
    private fun expandSheet() = compose.onNodeWithContentDescription("Drag handle").performTouchInput { swipeUp() }

    @Test
    fun heroAsksVpnConsentThenStartsShowsUptimeAndStops() {
        addServers(Server("a", "Первый", client()))
        // A non-null prepare result means consent is still needed, so the hero must launch this
        // intent and wait for the answer.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        launch().use { scenario ->
            waitForText(text(R.string.proxy_press_to_start))

            // A refused consent starts nothing.
            compose.onNodeWithText(text(R.string.start_proxy)).performClick()
            scenario.onActivity {
                val consent = shadowOf(it).nextStartedActivityForResult
                assertEquals("consent", consent.intent.action)
                shadowOf(it).receiveResult(consent.intent, Activity.RESULT_CANCELED, Intent())
            }
            compose.waitForIdle()
            // After a cancelled consent no service start may be recorded.
            assertNull(shadowOf(app).nextStartedService)
            compose.onNodeWithText(text(R.string.proxy_press_to_start)).assertExists()

            // A null prepare result means consent is already given, so the click starts
            // ProxyService at once.
            ShadowVpnService.setPrepareResult(null)
            compose.onNodeWithText(text(R.string.start_proxy)).performClick()
            compose.waitForIdle()
            val intent = shadowOf(app).nextStartedService
            // The service is built from the recorded intent, as Android would do, so it connects
            // to the loopback peer.
            val service = Robolectric.buildService(ProxyService::class.java, intent).create().startCommand(0, 1)
            waitForText(text(R.string.proxy_active))
            // The uptime counter starts at zero once the proxy is active.
            compose.onNodeWithText("00:00", substring = true).assertExists()

            // A tap on the active hero stops the proxy. destroy then runs onDestroy, after which
            // the hero returns to its idle prompt.
            compose.onNodeWithText(text(R.string.proxy_active)).performClick()
            compose.waitForIdle()
            assertEquals(ProxyService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
            service.destroy()
            waitForText(text(R.string.proxy_press_to_start))
        }
    }

    @Test
    fun heroWithoutKeyShowsTheFailure() {
        addServers(Server("a", "Первый", client(key = false)))
        launch().use {
            waitForText(text(R.string.start_proxy))
            compose.onNodeWithText(text(R.string.start_proxy)).performClick()
            // The missing key is reported on the hero with a restart action, and no service start
            // is recorded.
            waitForText(text(R.string.error_no_wireguard_key))
            compose.onNodeWithText(text(R.string.proxy_error_restart)).assertExists()
            assertNull(shadowOf(app).nextStartedService)
        }
    }

    /** The sheet's settings button is covered by SettingsTabTest.homeSheetSettingsButtonOpensThatServersDetail. */
    @Test
    fun sheetMarksActiveServerAndAppliesAnother() {
        addServers(Server("a", "Первый", client()), Server("b", "Второй", client()))
        launch().use {
            waitForText("Второй")
            expandSheet()
            compose.onNodeWithContentDescription("Первый", substring = true).assertIsSelected()

            compose.onNodeWithContentDescription("Второй").performClick()
            // Applying a server is persisted asynchronously, so activeId is polled until it
            // becomes the tapped server's id.
            waitFor { runBlocking { prefs.serversSnapshot.first().activeId } == "b" }
        }
    }

    @Test
    fun callLinkIsPastedAndSavedAndAnEmptyOneRefused() {
        addServers(Server("a", "Первый", client()))
        launch().use {
            waitForText("Первый")
            expandSheet()
            compose.onNodeWithContentDescription(text(R.string.call_link_edit)).performClick()

            compose.onNodeWithText("https://vk.com/call/join/abc").performTextReplacement("")
            // Clearing the field shows the empty-link error and disables Save.
            compose.onNodeWithText(text(R.string.call_link_empty_error)).assertExists()
            compose.onNodeWithText(text(R.string.save)).assertIsNotEnabled()

            app.getSystemService(ClipboardManager::class.java)!!
                .setPrimaryClip(ClipData.newPlainText("link", " https://vk.com/call/join/new "))
            compose.onNodeWithContentDescription(text(R.string.paste)).performClick()
            compose.onNodeWithText(text(R.string.save)).performClick()
            waitFor {
                runBlocking { prefs.serversSnapshot.first().active?.client?.vkLink } == "https://vk.com/call/join/new"
            }
        }
    }

    @Test
    fun splitTunnelChipShowsTheModeAndOpensTheSheet() {
        addServers(Server("a", "Первый", client()))
        launch().use {
            // The chip's on status is shown for a freshly added server, and tapping it opens the
            // split-tunnel sheet with its mode label.
            waitForText(text(R.string.split_tunnel_status_on))
            compose.onNodeWithText(text(R.string.split_tunnel_status_on)).performClick()
            waitForText(text(R.string.split_tunnel_mode_label))
        }
    }

    @Test
    fun emptyStateOpensTheAddTabAfterNotificationAndOnceBatteryPrompts() {
        launch().use { scenario ->
            waitForText(text(R.string.home_empty_title))
            // The notification permission is asked first; once answered, the battery prompt follows once.
            scenario.onActivity {
                // With no servers stored, the first prompt is a request for POST_NOTIFICATIONS
                // alone. It is answered with a denial.
                val request = shadowOf(it).lastRequestedPermission
                assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
                it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            val started = mutableListOf<String?>()
            waitFor {
                // nextStartedActivity removes each intent it returns, so the actions are gathered
                // across polls until the battery-optimisation request shows up.
                started += generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }
                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in started
            }
            // The flag that the battery prompt was shown must be persisted, so it is not shown
            // again.
            assertTrue(runBlocking { prefs.batteryPromptShownFlow.first() })

            compose.onNodeWithText(text(R.string.home_add_server)).performClick()
            compose.onNodeWithText(text(R.string.nav_add)).assertIsSelected()
        }
    }
}
