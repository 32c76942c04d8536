/*
 * Drives MainActivity under Robolectric through the Settings tab into a server's detail screen,
 * and checks that what the UI does lands in AppPreferences. Each test seeds two servers with
 * twoServers, and openAlpha then launches the activity and makes the same taps a user would.
 * Assertions read the stored list back through servers(), which takes one value of
 * serversSnapshot. Writes finish asynchronously, so each check of stored state polls inside
 * compose.waitFor rather than asserting at once. The seeding goes through the Koin-provided
 * preferences before launch, so the screens show it when they first compose.
 */
package com.belrilix.app.ui.screens.serverdetail

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belrilix.app.MainActivity
import com.belrilix.app.R
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.server.Server
import com.belrilix.app.server.waitFor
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

/** A server's detail and its connection mode and nerd info, reached as the app does: Settings tab → servers → the server. */
@RunWith(RobolectricTestRunner::class)
class ServerDetailTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * An empty compose rule hosts no content of its own; it finds the Compose UI of whatever
     * activity ActivityScenario launches, so each test launches MainActivity before touching
     * compose.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Taken from the running Koin container when the test instance is built, so it is the
     * AppPreferences instance the app's screens write to; the test seeds and reads through it.
     */
    private val prefs = GlobalContext.get().get<AppPreferences>()

    private fun text(id: Int) = context.getString(id)
    /**
     * Takes only the first emission, so this is the stored list and active id at this moment;
     * callers poll it inside waitFor instead of expecting it to follow later writes.
     */
    private fun servers() = runBlocking { prefs.serversSnapshot.first() }
    /**
     * Scrolls before clicking so rows below the visible part of a scrolling list can still be hit.
     */
    private fun click(value: String) = compose.onNodeWithText(value).performScrollTo().performClick()
    /**
     * With substring true a node matches when its text contains value, which the launch-parameter
     * check needs; otherwise the whole text must equal value.
     */
    private fun waitForText(value: String, substring: Boolean = false) =
        compose.waitFor { compose.onAllNodesWithText(value, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Alpha gets an explicit server address, which the nerd-info test expects to see as a launch
     * parameter, while Beta keeps the default ClientConfig. Alpha is made active, so deleting it
     * must move the active id to Beta.
     */
    private fun twoServers() = runBlocking {
        prefs.addServer(Server("a", "Alpha", ClientConfig(serverAddress = "1.2.3.4:56000")))
        prefs.addServer(Server("b", "Beta"))
        prefs.setActiveServerId("a")
    }

    /** Launches the app with two servers and opens Alpha's detail from the Settings tab's servers list. */
    private fun openAlpha(): ActivityScenario<MainActivity> {
        twoServers()
        return ActivityScenario.launch(MainActivity::class.java).also {
            compose.onNodeWithText(text(R.string.nav_settings)).performClick()
            click(text(R.string.settings_servers))
            click("Alpha")
            // Waiting for the nerd section title confirms that the detail screen has composed
            // before any test acts on it.
            waitForText(text(R.string.nerd_section_title))
        }
    }

    @Test
    fun detailRenamesAndDeletesAndTheListFollows(): Unit = openAlpha().use {
        // Rename and delete are both reached through the menu behind the server actions icon.
        compose.onNodeWithContentDescription(text(R.string.server_actions)).performClick()
        compose.onNodeWithText(text(R.string.menu_rename_server)).performClick()
        // Only the field that holds the old name is cleared. After that it is the only editable
        // node, so the next lookup by set-text action alone finds it.
        compose.onNode(hasSetTextAction() and hasText("Alpha")).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Gamma")
        compose.onNodeWithText(text(R.string.save)).performClick()
        // Waits for the store first and then for the UI, because the rename is written off the
        // main thread and the title shows it only after that.
        compose.waitFor { servers().list.first { it.id == "a" }.name == "Gamma" }
        waitForText("Gamma")

        compose.onNodeWithContentDescription(text(R.string.server_actions)).performClick()
        compose.onNodeWithText(text(R.string.menu_delete_server)).performClick()
        // The delete asks for confirmation, given here through the server_delete_app choice.
        compose.onNodeWithText(text(R.string.server_delete_app)).performClick()
        // Only b is left after the delete, and the next line expects the active id to have moved
        // from a to b.
        compose.waitFor { servers().list.map { it.id } == listOf("b") }
        assertEquals("b", servers().activeId)
        // Back on the servers list, which has only Beta left.
        waitForText("Beta")
        // No node showing the new name proves the deleted server is gone from the list as well.
        assertEquals(0, compose.onAllNodesWithText("Gamma").fetchSemanticsNodes().size)
    }

    @Test
    fun connectionModeStoresWireGuardAndSplitTunnel() {
        // A launchable app with the label Chat is registered for the MAIN/LAUNCHER intent in
        // Robolectric's package manager, so the split-tunnel sheet has one app to list.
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
        // Both flags are stored before launch, so the screens start with these values.
        runBlocking {
            prefs.setDeveloperMode(true)
            prefs.setPrivacyMode(false)
        }
        openAlpha().use {
            click(text(R.string.connection_mode_title))
            // The tunnel-name field is found by its prefilled value; waiting for that value
            // confirms the connection mode screen has loaded.
            waitForText("belrilix-wg")
            compose.onNodeWithText("belrilix-wg").performTextClearance()
            // After clearing, the field can no longer be found by its old text, so it is located
            // by its label together with its set-text action.
            compose.onNode(hasText(text(R.string.wireguard_tunnel_name)) and hasSetTextAction()).performTextInput("wg-home")
            compose.onNodeWithText("1280").performTextClearance()
            compose.onNode(hasText(text(R.string.wireguard_mtu)) and hasSetTextAction()).performTextInput("1420")
            // Moves the compose clock two seconds ahead, so any clock-driven delay before the
            // edits are saved has passed.
            compose.mainClock.advanceTimeBy(2_000)
            compose.waitFor { servers().list.first { it.id == "a" }.client.let { it.wireGuardTunnelName == "wg-home" && it.wireGuardMtu == 1420 } }

            // Two nodes carry the split tunnel title; the test taps the second one to open the
            // sheet.
            compose.onAllNodesWithText(text(R.string.split_tunnel_title))[1].performScrollTo().performClick()
            compose.onNodeWithText(text(R.string.split_tunnel_mode_include)).performClick()
            waitForText("Chat")
            compose.onNodeWithText("Chat").performClick()
            // Include mode plus the one tapped app is expected to be stored as the mode and that
            // app's package name.
            compose.waitFor { servers().list.first { it.id == "a" }.client.let { it.splitTunnelMode == "include" && it.splitTunnelApps == "org.example.chat" } }
            // The sheet shows the stored choice.
            compose.onNodeWithText(text(R.string.split_tunnel_mode_include)).assertIsSelected()
            // onNode fails unless exactly one node matches, so the app's row is the sheet's only
            // toggleable node, and it must be on.
            compose.onNode(isToggleable()).assertIsOn()
        }
    }

    @Test
    fun nerdInfoShowsCoreVersionAndLaunchParameters(): Unit = openAlpha().use {
        // The opened section is expected to show the core library's version from Mobile.version(),
        // and Alpha's stored address as the --peer launch parameter.
        click(text(R.string.nerd_section_title))
        waitForText(Mobile.version())
        waitForText("--peer=1.2.3.4:56000", substring = true)
    }
}
