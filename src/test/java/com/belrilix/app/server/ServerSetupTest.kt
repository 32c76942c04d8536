package com.belrilix.app.server

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
import com.belrilix.app.standin.SshStandIn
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
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The setup wizard, opened from the app's Add tab, against the SSH stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerSetupTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val standIn = SshStandIn()
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() = standIn.close()

    private fun text(id: Int) = app.getString(id)
    /**
     * The node must show the label and accept text, which picks the input field rather than a
     * plain label.
     */
    private fun field(label: Int) = compose.onNode(hasText(text(label)) and hasSetTextAction())
    private fun type(label: Int, value: String) = field(label).performScrollTo().run { performTextClearance(); performTextInput(value) }
    private fun click(id: Int) = compose.onNodeWithText(text(id)).performScrollTo().performClick()
    /**
     * A FAB's label sits inside the button, so the unmerged tree is searched.
     */
    private fun fab(id: Int) = compose.onNodeWithText(text(id), useUnmergedTree = true).performClick()
    /**
     * Waits up to 15 s for any node showing that text.
     */
    private fun waitFor(id: Int) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty() }

    /** Launches the app and opens the self-hosted setup from the Add tab. */
    private fun openSetup(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        compose.onNodeWithText(text(R.string.nav_add)).performClick()
        click(R.string.add_self_hosted_title)
    }

    private fun sshStep(password: String) {
        type(R.string.server_ip_label, "127.0.0.1")
        type(R.string.ssh_port, standIn.port.toString())
        type(R.string.username, standIn.user)
        type(R.string.password, password)
        fab(R.string.setup_continue)
    }

    @Test
    fun wizardChecksSshThenInstallsAndListsTheActiveServer() = openSetup().use { scenario ->
        // Empty host and password are refused and marked.
        fab(R.string.setup_continue)
        compose.onAllNodesWithText(text(R.string.setup_field_required)).assertCountEquals(2)
        sshStep("wrong")
        // The error shown for the wrong password is expected to contain "Auth fail".
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Auth fail", substring = true).fetchSemanticsNodes().isNotEmpty() }
        type(R.string.password, standIn.password)
        fab(R.string.setup_continue)
        waitFor(R.string.setup_config_title)

        // Typed ports that clash are shown; a rolled one clears it.
        type(R.string.setup_name_hint, "Дом")
        type(R.string.listen_port, "40000")
        type(R.string.setup_wg_port_label, "40000")
        // With listen and WireGuard both on 40000, one clash hint shows under each field.
        compose.onAllNodesWithText(text(R.string.setup_ports_clash)).assertCountEquals(2)
        // The second roll button is taken to belong to the WireGuard port field. Rolling it picks
        // another port, and both hints go.
        compose.onAllNodesWithText(text(R.string.setup_port_roll))[1].performSemanticsAction(SemanticsActions.OnClick)
        compose.onAllNodesWithText(text(R.string.setup_ports_clash)).assertCountEquals(0)
        // The rolled value is read back to build the expected proxyConnect.
        val wgPort = field(R.string.setup_wg_port_label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        // An imported client WireGuard config, picked as a file, goes with the new server.
        val conf = File(app.cacheDir, "home.conf").apply { writeText("[Interface]\nPrivateKey = abc\nMTU = 1400\n") }
        compose.onNodeWithText(text(R.string.setup_wg_source_custom)).performSemanticsAction(SemanticsActions.OnClick)
        // Choosing the custom source starts a GET_CONTENT picker. Robolectric's queue of started
        // activities is read until that request, and a result holding the file's Uri is delivered
        // to it.
        scenario.onActivity {
            val picker = generateSequence { shadowOf(it).nextStartedActivityForResult }
                .first { request -> request.intent.action == Intent.ACTION_GET_CONTENT }
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(conf)))
        }
        waitFor(R.string.setup_wg_custom_desc)

        fab(R.string.setup_install_btn)
        waitFor(R.string.setup_done_hero)
        compose.onNodeWithText(text(R.string.setup_done_wg_imported)).assertExists()
        fab(R.string.setup_go_home)
        compose.onNodeWithText(text(R.string.nav_home)).assertIsSelected()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Дом").fetchSemanticsNodes().isNotEmpty() }

        // The server the wizard stored is the active one.
        val server = runBlocking { GlobalContext.get().get<AppPreferences>().serversSnapshot.first() }.active!!
        assertEquals("Дом", server.name)
        assertEquals("0.0.0.0:40000", server.proxyListen)
        assertEquals("127.0.0.1:$wgPort", server.proxyConnect)
        // The stored config is the file's text without its trailing newline.
        assertEquals("[Interface]\nPrivateKey = abc\nMTU = 1400", server.client.wireGuardConfig)
        assertEquals(standIn.port, server.ssh!!.port)
        assertEquals("0.0.0.0:40000", standIn.options("belrilix")!!["LISTEN"])
        assertTrue("wg-quick@wg0" in standIn.running)
    }

    @Test
    fun failedInstallOffersRetryAndBackToConfig() = openSetup().use {
        sshStep(standIn.password)
        waitFor(R.string.setup_config_title)
        standIn.close()
        fab(R.string.setup_install_btn)
        waitFor(R.string.setup_retry)
        // The failed task state is shown, and the back button returns to the config step.
        compose.onNodeWithText(text(R.string.setup_task_state_failed), substring = true).assertExists()
        click(R.string.setup_back_to_config)
        waitFor(R.string.setup_config_title)
    }
}
