package com.belrilix.app.server

import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.belrilix.app.R
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.standin.SshStandIn
import com.belrilix.app.ui.screens.setup.ServerSetupScreen
import com.belrilix.app.ui.screens.setup.importWgConfig
import com.belrilix.app.viewmodel.server.ServerSetupViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The setup wizard (ServerSetupScreen with its Koin view model) against the SSH stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerSetupTest {
    private val compose = createComposeRule()
    @get:Rule val host = withHostActivity(compose)
    private val standIn = SshStandIn()
    private val app = RuntimeEnvironment.getApplication()
    private val vm = GlobalContext.get().get<ServerSetupViewModel>()

    @After fun stop() = standIn.close()

    private fun text(id: Int) = app.getString(id)
    private fun field(label: Int) = compose.onNode(hasText(text(label)) and hasSetTextAction())
    private fun type(label: Int, value: String) = field(label).performScrollTo().run { performTextClearance(); performTextInput(value) }
    private fun click(id: Int) = compose.onNodeWithText(text(id)).performScrollTo().performClick()
    private fun fab(id: Int) = compose.onNodeWithText(text(id), useUnmergedTree = true).performClick()
    private fun waitFor(id: Int) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty() }

    private fun sshStep(password: String) {
        type(R.string.server_ip_label, "127.0.0.1")
        type(R.string.ssh_port, standIn.port.toString())
        type(R.string.username, standIn.user)
        type(R.string.password, password)
        fab(R.string.setup_continue)
    }

    @Test
    fun wizardChecksSshThenInstallsAndListsTheActiveServer() {
        compose.setContent { ServerSetupScreen(onClose = {}, onFinished = {}, viewModel = vm) }
        // Empty host and password are refused and marked.
        fab(R.string.setup_continue)
        compose.onAllNodesWithText(text(R.string.setup_field_required)).assertCountEquals(2)
        sshStep("wrong")
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Auth fail", substring = true).fetchSemanticsNodes().isNotEmpty() }
        type(R.string.password, standIn.password)
        fab(R.string.setup_continue)
        waitFor(R.string.setup_config_title)

        // Typed ports that clash are shown; a rolled one clears it.
        type(R.string.setup_name_hint, "Дом")
        type(R.string.listen_port, "40000")
        type(R.string.setup_wg_port_label, "40000")
        compose.onAllNodesWithText(text(R.string.setup_ports_clash)).assertCountEquals(2)
        compose.onAllNodesWithText(text(R.string.setup_port_roll))[1].performSemanticsAction(SemanticsActions.OnClick)
        compose.onAllNodesWithText(text(R.string.setup_ports_clash)).assertCountEquals(0)
        val wgPort = vm.uiState.value.config.wgPort.toInt()
        // An imported client WireGuard config goes with the new server.
        val conf = File(app.cacheDir, "home.conf").apply { writeText("[Interface]\nPrivateKey = abc\nMTU = 1400\n") }
        runBlocking { importWgConfig(app, vm, Uri.fromFile(conf)) }
        compose.waitForIdle()

        fab(R.string.setup_install_btn)
        waitFor(R.string.setup_done_hero)
        compose.onNodeWithText(text(R.string.setup_done_wg_imported)).assertExists()

        val snapshot = runBlocking { GlobalContext.get().get<AppPreferences>().serversSnapshot.first() }
        val server = snapshot.active!!
        assertEquals("Дом", server.name)
        assertEquals("0.0.0.0:40000", server.proxyListen)
        assertEquals("127.0.0.1:$wgPort", server.proxyConnect)
        assertEquals("[Interface]\nPrivateKey = abc\nMTU = 1400", server.client.wireGuardConfig)
        assertEquals(standIn.port, server.ssh!!.port)
        assertEquals("0.0.0.0:40000", standIn.options("belrilix")!!["LISTEN"])
        assertTrue("wg-quick@wg0" in standIn.running)
    }

    @Test
    fun failedInstallOffersRetryAndBackToConfig() {
        compose.setContent { ServerSetupScreen(onClose = {}, onFinished = {}, viewModel = vm) }
        sshStep(standIn.password)
        waitFor(R.string.setup_config_title)
        standIn.close()
        fab(R.string.setup_install_btn)
        waitFor(R.string.setup_retry)
        compose.onNodeWithText(text(R.string.setup_task_state_failed), substring = true).assertExists()
        click(R.string.setup_back_to_config)
        waitFor(R.string.setup_config_title)
    }
}
