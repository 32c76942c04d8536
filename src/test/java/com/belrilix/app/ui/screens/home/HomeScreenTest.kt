package com.belrilix.app.ui.screens.home

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.belrilix.app.R
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.server.Server
import com.belrilix.app.domain.proxy.ProxyStatus
import com.belrilix.app.domain.proxy.ProxyStore
import com.belrilix.app.server.withHostActivity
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
    private val compose = createComposeRule()

    @get:Rule
    val rules = withHostActivity(compose)

    private val peer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val prefs: AppPreferences get() = GlobalContext.get().get()

    /** Intents the screen launched for a result; each is answered as cancelled. */
    private val launched = mutableListOf<Any?>()
    private val registry = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                launched += input
                dispatchResult(requestCode, Activity.RESULT_CANCELED, Intent())
            }
        }
    }
    private val opened = mutableListOf<String>()

    @Before
    fun resetProxy() = ProxyStore.update { ProxyStatus() }

    @After
    fun tearDown() {
        peer.close()
        Mobile.stop()
    }

    private fun text(id: Int) = app.getString(id)

    private fun addServers(vararg servers: Server) = runBlocking {
        servers.forEachIndexed { i, server -> prefs.addServer(server, activate = i == 0) }
    }

    private fun client(key: Boolean = true) = ClientConfig(
        serverAddress = "127.0.0.1:${peer.localPort}",
        vkCallLinks = listOf("https://vk.com/call/join/abc"),
        vkLink = "https://vk.com/call/join/abc",
        wireGuardConfig = if (key) "[Interface]\nAddress = 10.8.0.2/32\n[Peer]\nAllowedIPs = 0.0.0.0/0\n" else "",
    )

    private fun show() = compose.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides registry) {
            HomeScreen(
                settingsViewModel = GlobalContext.get().get(),
                proxyViewModel = GlobalContext.get().get(),
                onOpenServerSettings = { opened += it },
                onAddServer = { opened += "add" },
            )
        }
    }

    private fun waitForText(value: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty()
    }

    /** Idles the UI until [condition] holds; writes finish off the main thread. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(20)
        }
    }

    private fun expandSheet() = compose.onNodeWithText(text(R.string.servers_sheet_title)).performTouchInput { swipeUp() }

    @Test
    fun heroAsksVpnConsentThenStartsShowsUptimeAndStops() {
        addServers(Server("a", "Первый", client()))
        ShadowVpnService.setPrepareResult(Intent("consent"))
        show()
        waitForText(text(R.string.proxy_press_to_start))

        // A refused consent starts nothing.
        compose.onNodeWithText(text(R.string.start_proxy)).performClick()
        compose.waitForIdle()
        assertTrue(launched.any { it is Intent && it.action == "consent" })
        assertNull(shadowOf(app).nextStartedService)
        compose.onNodeWithText(text(R.string.proxy_press_to_start)).assertExists()

        ShadowVpnService.setPrepareResult(null)
        compose.onNodeWithText(text(R.string.start_proxy)).performClick()
        compose.waitForIdle()
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(ProxyService::class.java, intent).create().startCommand(0, 1)
        waitForText(text(R.string.proxy_active))
        compose.onNodeWithText("00:00", substring = true).assertExists()

        compose.onNodeWithText(text(R.string.proxy_active)).performClick()
        compose.waitForIdle()
        assertEquals(ProxyService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        waitForText(text(R.string.proxy_press_to_start))
    }

    @Test
    fun heroWithoutKeyShowsTheFailure() {
        addServers(Server("a", "Первый", client(key = false)))
        show()
        waitForText(text(R.string.start_proxy))
        compose.onNodeWithText(text(R.string.start_proxy)).performClick()
        waitForText(text(R.string.error_no_wireguard_key))
        compose.onNodeWithText(text(R.string.proxy_error_restart)).assertExists()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun sheetMarksActiveServerAppliesAnotherAndOpensItsSettings() {
        addServers(Server("a", "Первый", client()), Server("b", "Второй", client()))
        show()
        waitForText("Второй")
        expandSheet()
        compose.onNodeWithContentDescription("Первый", substring = true).assertIsSelected()

        compose.onNodeWithContentDescription("Второй").performClick()
        waitFor { runBlocking { prefs.serversSnapshot.first().activeId } == "b" }

        expandSheet()
        compose.onAllNodesWithContentDescription(text(R.string.provider_server_settings))[1].performClick()
        assertEquals(listOf("b"), opened)
    }

    @Test
    fun callLinkIsPastedAndSavedAndAnEmptyOneRefused() {
        addServers(Server("a", "Первый", client()))
        show()
        waitForText("Первый")
        expandSheet()
        compose.onNodeWithContentDescription(text(R.string.call_link_edit)).performClick()

        compose.onNodeWithText("https://vk.com/call/join/abc").performTextReplacement("")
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

    @Test
    fun splitTunnelChipShowsTheModeAndOpensTheSheet() {
        addServers(Server("a", "Первый", client()))
        show()
        waitForText(text(R.string.split_tunnel_status_on))
        compose.onNodeWithText(text(R.string.split_tunnel_status_on)).performClick()
        waitForText(text(R.string.split_tunnel_mode_label))
    }

    @Test
    fun emptyStateOpensTheAddTabAndBatteryPromptIsAskedOnce() {
        runBlocking { prefs.serversSnapshot.first() }
        show()
        waitForText(text(R.string.home_empty_title))
        compose.onNodeWithText(text(R.string.home_add_server)).performClick()
        assertEquals(listOf("add"), opened)

        waitFor { runBlocking { prefs.batteryPromptShownFlow.first() } }
        val prompt = shadowOf(app).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.action)
        assertTrue(launched.contains(android.Manifest.permission.POST_NOTIFICATIONS))
    }
}
