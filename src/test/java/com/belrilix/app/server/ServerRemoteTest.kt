package com.belrilix.app.server

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.belrilix.app.R
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.SshConfig
import com.belrilix.app.data.control.UninstallData
import com.belrilix.app.data.server.Server
import com.belrilix.app.domain.ServerState
import com.belrilix.app.domain.SshConnectionState
import com.belrilix.app.domain.server.ServerController
import com.belrilix.app.domain.server.ServerOrchestrator
import com.belrilix.app.domain.server.startOptions
import com.belrilix.app.standin.SshStandIn
import com.belrilix.app.ui.screens.servermanagement.ServerManagementScreen
import com.belrilix.app.viewmodel.server.ServerViewModel
import com.belrilix.app.viewmodel.settings.ServerCleanupState
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * An installed server on the SSH stand-in, driven through the Koin-created view models (and
 * ServerManagementScreen for its settings).
 */
@RunWith(RobolectricTestRunner::class)
class ServerRemoteTest {
    private val compose = createComposeRule()
    @get:Rule val host = withHostActivity(compose)
    private var standIn = SshStandIn()
    private val app = RuntimeEnvironment.getApplication()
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
            if (withOwnWireGuard) installWireGuard(ServerController.wireGuardConfig(51820))
            start(server.startOptions())
        }
        prefs.addServer(server, activate = true)
        server
    }

    /** Waits for [check] to give a value, running the main looper (and its clock) that the view models use. */
    private fun <T> await(check: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            check()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun type(label: Int, value: String) = compose.onNode(hasText(app.getString(label)) and hasSetTextAction())
        .performScrollTo().run { performTextClearance(); performTextInput(value) }

    @Test
    fun appliedServerSettingsRestartTheRemoteServerWithThem() {
        installed()
        val serverVm = koin.get<ServerViewModel>()
        val settingsVm = koin.get<SettingsViewModel>()
        compose.setContent { ServerManagementScreen(serverVm, settingsVm, onBack = {}) }
        await { serverVm.sshState.value.takeIf { it == SshConnectionState.Connected } }

        // An invalid address is refused: nothing reaches the server.
        type(R.string.turn_client_address, "nonsense")
        compose.onNodeWithText(app.getString(R.string.server_apply), useUnmergedTree = true).performClick()
        Thread.sleep(500)
        assertEquals("127.0.0.1:51820", standIn.options("belrilix")!!["CONNECT"])

        type(R.string.listen_port, "41000")
        type(R.string.turn_client_address, "127.0.0.1:51821")
        compose.onNodeWithText("TCP").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText(app.getString(R.string.obf_rtpopus)).performSemanticsAction(SemanticsActions.OnClick)
        type(R.string.server_obf_key_label, "not a key")
        compose.onNodeWithText(app.getString(R.string.obf_key_invalid_hint)).assertExists()
        compose.onNodeWithText(app.getString(R.string.obf_key_regen)).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText(app.getString(R.string.server_apply), useUnmergedTree = true).performClick()

        val env = await { standIn.options("belrilix")?.takeIf { it["LISTEN"] == "0.0.0.0:41000" } }
        assertEquals("127.0.0.1:51821", env["CONNECT"])
        assertEquals("tcp", env["MODE"])
        assertEquals("rtpopus", env["OBF_PROFILE"])
        val stored = runBlocking { prefs.serversSnapshot.first().active!! }
        assertEquals(env["OBF_KEY"], stored.opts.obfKey)
        assertEquals(true, stored.opts.tcpMode)
        assertEquals("0.0.0.0:41000", stored.proxyListen)
    }

    @Test
    fun startStopAndJournalOfTheActiveServer() {
        installed()
        val vm = koin.get<ServerViewModel>()
        await { vm.serverState.value.takeIf { it == ServerState.Running } }
        vm.stopServer()
        await { vm.serverState.value.takeIf { it == ServerState.Stopped } }
        assertEquals(null, standIn.options("belrilix"))
        vm.startServer()
        await { vm.serverState.value.takeIf { it == ServerState.Running } }
        assertEquals("0.0.0.0:40000", standIn.options("belrilix")!!["LISTEN"])
        vm.fetchJournal()
        val journal = await { vm.journal.value }
        assertEquals(3, journal.lines().count { it.startsWith("belrilix: ") })
    }

    @Test
    fun deleteWithCleanupRemovesWhatTheAppInstalledAndKeepsTheRest() {
        installed()
        val vm = koin.get<SettingsViewModel>()
        vm.deleteServer("s1", cleanup = true)
        val done = await { vm.serverCleanupState.value as? ServerCleanupState.Done }
        assertEquals(UninstallData(listOf("service", "wg", "wg_pkg", "files"), emptyList()), done.data)
        assertEquals(emptyMap<String, String>(), standIn.files)
        assertEquals(emptyList<Server>(), runBlocking { prefs.serversSnapshot.first().list })

        // A WireGuard that was there before is kept, with its tools.
        standIn.close()
        standIn = SshStandIn(foreignWgPort = 51820)
        installed(withOwnWireGuard = false)
        vm.resetCleanup()
        vm.deleteServer("s1", cleanup = true)
        val kept = await { vm.serverCleanupState.value as? ServerCleanupState.Done }
        assertEquals(UninstallData(listOf("service", "files"), listOf("foreign_wg", "wg_tools")), kept.data)
    }
}
