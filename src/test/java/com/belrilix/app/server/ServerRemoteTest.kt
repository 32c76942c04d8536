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
import com.belrilix.app.data.server.Server
import com.belrilix.app.domain.ServerState
import com.belrilix.app.domain.SshConnectionState
import com.belrilix.app.domain.server.ServerController
import com.belrilix.app.domain.server.ServerOrchestrator
import com.belrilix.app.domain.server.startOptions
import com.belrilix.app.standin.SshStandIn
import com.belrilix.app.viewmodel.server.ServerViewModel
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
}
