package com.belrilix.app.ui.screens.serverdetail

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.belrilix.app.R
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.server.Server
import com.belrilix.app.server.waitFor
import com.belrilix.app.server.withHostActivity
import com.belrilix.app.ui.screens.connectionmode.ConnectionModeScreen
import com.belrilix.app.ui.screens.settings.NerdScreen
import com.belrilix.app.ui.screens.settings.ServersListScreen
import com.belrilix.app.viewmodel.proxy.ProxyViewModel
import com.belrilix.app.viewmodel.server.ServerViewModel
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import com.belrilix.core.mobile.Mobile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerDetailTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val compose = createComposeRule()
    @get:Rule val host = withHostActivity(compose)

    private val koin = GlobalContext.get()
    private val prefs = koin.get<AppPreferences>()
    private val settings = koin.get<SettingsViewModel>()

    private fun text(id: Int) = context.getString(id)
    private fun servers() = runBlocking { prefs.serversSnapshot.first() }

    private fun twoServers() = runBlocking {
        prefs.addServer(Server("a", "Alpha", ClientConfig(serverAddress = "1.2.3.4:56000")))
        prefs.addServer(Server("b", "Beta"))
        prefs.setActiveServerId("a")
    }

    private fun show(content: @Composable () -> Unit) = compose.setContent(content)

    @Test
    fun listOpensDetailWhereRenameAndDeleteFollow() {
        twoServers()
        val opened = mutableStateOf<String?>(null)
        var back = false
        show {
            val id = opened.value
            if (id == null) {
                ServersListScreen(settings, onBack = {}, onServerClick = { opened.value = it })
            } else {
                ServerDetailScreen(id, settings, koin.get<ServerViewModel>(), { back = true }, {}, {}, {})
            }
        }
        compose.waitFor { compose.onAllNodesWithText("Beta").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Alpha").performClick()
        assertEquals("a", opened.value)
        compose.waitFor { compose.onAllNodesWithText("Alpha").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(text(R.string.server_actions)).performClick()
        compose.onNodeWithText(text(R.string.menu_rename_server)).performClick()
        compose.onNode(hasSetTextAction() and hasText("Alpha")).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Gamma")
        compose.onNodeWithText(text(R.string.save)).performClick()
        compose.waitFor { servers().list.first { it.id == "a" }.name == "Gamma" }

        compose.onNodeWithContentDescription(text(R.string.server_actions)).performClick()
        compose.onNodeWithText(text(R.string.menu_delete_server)).performClick()
        compose.onNodeWithText(text(R.string.server_delete_app)).performClick()
        compose.waitFor { servers().list.map { it.id } == listOf("b") }
        assertEquals("b", servers().activeId)
        assert(back)
    }

    @Test
    fun connectionModeStoresWireGuardAndSplitTunnel() {
        twoServers()
        val app = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.chat"
                name = "Main"
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.chat" }
                nonLocalizedLabel = "Chat"
            }
            nonLocalizedLabel = "Chat"
        }
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app,
        )
        runBlocking {
            prefs.setDeveloperMode(true)
            prefs.setPrivacyMode(false)
        }
        show { ConnectionModeScreen(settings, koin.get<ProxyViewModel>(), "a") }
        compose.waitFor { compose.onAllNodesWithText("belrilix-wg").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("belrilix-wg").performTextClearance()
        compose.onNode(hasText(text(R.string.wireguard_tunnel_name)) and hasSetTextAction()).performTextInput("wg-home")
        compose.onNodeWithText("1280").performTextClearance()
        compose.onNode(hasText(text(R.string.wireguard_mtu)) and hasSetTextAction()).performTextInput("1420")
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitFor { servers().list.first { it.id == "a" }.client.let { it.wireGuardTunnelName == "wg-home" && it.wireGuardMtu == 1420 } }

        compose.onAllNodesWithText(text(R.string.split_tunnel_title))[1].performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.split_tunnel_mode_include)).performClick()
        compose.waitFor { compose.onAllNodesWithText("Chat").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Chat").performClick()
        compose.waitFor { servers().list.first { it.id == "a" }.client.let { it.splitTunnelMode == "include" && it.splitTunnelApps == "org.example.chat" } }
    }

    @Test
    fun nerdInfoShowsCoreVersionAndLaunchParameters() {
        twoServers()
        show { NerdScreen("a", settings, koin.get<ServerViewModel>(), onBack = {}) }
        compose.waitFor { compose.onAllNodesWithText(Mobile.version()).fetchSemanticsNodes().isNotEmpty() }
        compose.waitFor { compose.onAllNodesWithText("--peer=1.2.3.4:56000", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
