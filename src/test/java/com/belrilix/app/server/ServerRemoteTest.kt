/*
 * Runs the installed-server screens against an SshStandIn. Each test first installs and starts a
 * server through ServerOrchestrator and stores it as the active one. It then drives the UI and
 * checks both the remote side (the options kept for "belrilix", the files, the journal) and the
 * stored Server. View models run on the main looper, so await advances Robolectric's main looper
 * and its clock in 100 ms steps instead of relying on Compose idling alone. standIn is a var
 * because the cleanup test replaces it partway through with one that already runs a WireGuard.
 */
package com.belrilix.app.server

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.belrilix.app.MainActivity
import com.belrilix.app.R
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.SshConfig
import com.belrilix.app.data.server.Server
import com.belrilix.app.domain.server.ServerController
import com.belrilix.app.domain.server.ServerOrchestrator
import com.belrilix.app.domain.server.startOptions
import com.belrilix.app.standin.SshStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** An installed server on the SSH stand-in, reached from the app's Settings tab: its detail, server settings and nerd info. */
@RunWith(RobolectricTestRunner::class)
class ServerRemoteTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var standIn = SshStandIn()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Koin and AppPreferences are resolved when the test class is constructed, from the Koin that
     * the test application started.
     */
    private val koin = GlobalContext.get()
    private val prefs = koin.get<AppPreferences>()

    @After fun stop() = standIn.close()

    /** Installs and starts a server on the stand-in and makes it the active one. */
    private fun installed(withOwnWireGuard: Boolean = true): Server = runBlocking {
        val server = Server(
            id = "s1", name = "Дом",
            ssh = SshConfig("127.0.0.1", standIn.port, standIn.user, standIn.password),
            proxyListen = "0.0.0.0:40000", proxyConnect = "127.0.0.1:51820",
        )
        koin.get<ServerOrchestrator>().withServer(server.ssh!!) {
            install(server.startOptions())
            // When this step is skipped, proxyConnect still points at 51820, which the cleanup
            // test fills with a WireGuard that was already there.
            if (withOwnWireGuard) installWireGuard(ServerController.wireGuardConfig(51820))
            start(server.startOptions())
        }
        // Activating the server makes it the one that the Settings server list opens.
        prefs.addServer(server, activate = true)
        server
    }

    private fun text(id: Int) = app.getString(id)
    private fun click(value: String) = compose.onNodeWithText(value).performScrollTo().performClick()
    private fun tap(id: Int) = compose.onNodeWithText(text(id)).performClick()

    /** Waits for [check] to give a value, running the main looper (and its clock) that the view models use. */
    private fun <T> await(check: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            // idleFor also moves the looper's clock forward, so delayed posts such as polling get
            // to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            check()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
    /**
     * takeIf turns a match into a non-null value, which ends await.
     */
    private fun waitFor(matcher: SemanticsMatcher) = await { true.takeIf { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() } }
    private fun waitForText(value: String, substring: Boolean = false) = waitFor(hasText(value, substring))
    /** The start/stop row once the server's state is read: its label says what a tap does. */
    private fun waitForRow(id: Int) = waitFor(hasText(text(id)) and isEnabled())
    /**
     * Finds the editable field by its label text, scrolls to it, clears it and types the new
     * value.
     */
    private fun type(label: Int, value: String) = compose.onNode(hasText(text(label)) and hasSetTextAction())
        .performScrollTo().run { performTextClearance(); performTextInput(value) }
    /** The whole text of the node that shows [part]. */
    private fun shown(part: String) = compose.onNodeWithText(part, substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString { it.text }
    /**
     * The unmerged tree is searched so that the label's own node is matched.
     */
    private fun apply() = compose.onNodeWithText(text(R.string.server_apply), useUnmergedTree = true).performClick()

    /** Settings tab → servers, whose single server opens its detail. */
    private fun openDetail() {
        // isSelectable picks the navigation item rather than other text with the same label.
        compose.onNode(hasText(text(R.string.nav_settings)) and isSelectable()).performClick()
        click(text(R.string.settings_servers))
        // The server-settings entry being visible means the detail screen is open.
        waitForText(text(R.string.provider_server_settings))
    }

    private fun launchAtDetail(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { openDetail() }

    @Test
    fun appliedServerSettingsRestartTheRemoteServerWithThem() {
        installed()
        launchAtDetail().use {
            click(text(R.string.provider_server_settings))
            // The address fields show once the SSH session is up.
            waitForText(text(R.string.turn_client_address))

            // An invalid address is refused: the screen stays and nothing reaches the server.
            type(R.string.turn_client_address, "nonsense")
            apply()
            compose.onNode(hasText(text(R.string.turn_client_address)) and hasSetTextAction()).assertExists()
            // The remote CONNECT option is still the one from install, so the refused apply sent
            // nothing.
            assertEquals("127.0.0.1:51820", standIn.options("belrilix")!!["CONNECT"])

            type(R.string.listen_port, "41000")
            type(R.string.turn_client_address, "127.0.0.1:51821")
            compose.onNodeWithText("TCP").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText(text(R.string.obf_rtpopus)).performSemanticsAction(SemanticsActions.OnClick)
            // An invalid key shows a hint. Regenerating replaces it with a new key, which is
            // expected to reach the server and the stored options alike.
            type(R.string.server_obf_key_label, "not a key")
            compose.onNodeWithText(text(R.string.obf_key_invalid_hint)).assertExists()
            compose.onNodeWithText(text(R.string.obf_key_regen)).performSemanticsAction(SemanticsActions.OnClick)
            apply()

            // Apply restarts the remote server asynchronously, so the test waits until the new
            // listen port appears in its options.
            val env = await { standIn.options("belrilix")?.takeIf { it["LISTEN"] == "0.0.0.0:41000" } }
            assertEquals("127.0.0.1:51821", env["CONNECT"])
            assertEquals("tcp", env["MODE"])
            assertEquals("rtpopus", env["OBF_PROFILE"])
            val stored = await { runBlocking { prefs.serversSnapshot.first().active!! }.takeIf { it.opts.tcpMode } }
            assertEquals(env["OBF_KEY"], stored.opts.obfKey)
            assertEquals("0.0.0.0:41000", stored.proxyListen)
            assertEquals("127.0.0.1:41000", stored.client.serverAddress)
        }
    }

    @Test
    fun startStopFromTheDetailAndTheJournalInNerdInfo() {
        installed()
        launchAtDetail().use {
            // "Stop" appears once the state has been read and the server is running.
            waitForRow(R.string.stop_server)
            click(text(R.string.stop_server))
            waitForRow(R.string.start_server)
            // A stopped server has no options kept under "belrilix".
            assertEquals(null, standIn.options("belrilix"))
            click(text(R.string.start_server))
            waitForRow(R.string.stop_server)
            assertEquals("0.0.0.0:40000", standIn.options("belrilix")!!["LISTEN"])

            click(text(R.string.nerd_section_title))
            click(text(R.string.ssh_log_fetch_journal))
            waitForText("belrilix: ", substring = true)
            // The journal is expected to show exactly three lines from the "belrilix" unit.
            assertEquals(3, shown("belrilix: ").lines().count { it.startsWith("belrilix: ") })
        }
    }

    /** Deletes the server with cleanup from its detail's menu; gives the dialog's report. */
    private fun deleteWithCleanupReport(): String {
        openDetail()
        compose.onNodeWithContentDescription(text(R.string.server_actions)).performClick()
        tap(R.string.menu_delete_server)
        tap(R.string.server_clean_title)
        waitForText(text(R.string.server_delete_done_title))
        // The report is read from the node whose text contains the "removed" label.
        val report = shown(text(R.string.cleanup_removed_label))
        tap(R.string.server_delete_done_confirm)
        return report
    }

    /**
     * Builds the expected report: the removed label, the removed items, the kept label and the
     * kept items, each on its own line.
     */
    private fun report(removed: String, kept: String) =
        "${text(R.string.cleanup_removed_label)}\n$removed\n${text(R.string.cleanup_kept_label)}\n$kept"

    @Test
    fun deleteWithCleanupRemovesWhatTheAppInstalledAndKeepsTheRest() {
        installed()
        ActivityScenario.launch(MainActivity::class.java).use {
            // With the app's own WireGuard, everything it installed is removed, no files remain,
            // and the server leaves the stored list.
            assertEquals(report("service\nwg\nwg_pkg\nfiles", ""), deleteWithCleanupReport())
            assertEquals(emptyMap<String, String>(), standIn.files)
            assertEquals(emptyList<Server>(), runBlocking { prefs.serversSnapshot.first().list })

            // A WireGuard that was there before is kept, with its tools.
            standIn.close()
            standIn = SshStandIn(foreignWgPort = 51820)
            installed(withOwnWireGuard = false)
            assertEquals(report("service\nfiles", "foreign_wg\nwg_tools"), deleteWithCleanupReport())
        }
    }
}
