/*
 * Drives the Share tab against the SSH server that SshStandIn serves on a local port. openShare
 * installs and starts the server on it through ServerOrchestrator, runs any extra remote setup,
 * stores the server as active, then launches MainActivity and opens the tab. Tests create a
 * WireGuard peer or a proxy client and read the result back from the clipboard with copiedLink and
 * from the files standIn holds. They also check the users list, revoking and resharing. until
 * idles the main looper by hand, because a dialog's spinner keeps Compose from going idle.
 */
package com.belrilix.app.ui.screens.share

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belrilix.app.MainActivity
import com.belrilix.app.R
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.config.SshConfig
import com.belrilix.app.data.server.Server
import com.belrilix.app.data.share.ShareLink
import com.belrilix.app.data.share.SharedClient
import com.belrilix.app.domain.server.ServerController
import com.belrilix.app.domain.server.ServerOrchestrator
import com.belrilix.app.domain.server.startOptions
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
import org.robolectric.Shadows.shadowOf

/** The Share tab, opened from MainActivity's tab bar, sharing a server installed on the SSH stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShareScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One SshStandIn per test instance; its port and credentials go into the server's SshConfig,
     * and stop closes it after each test.
     */
    private val standIn = SshStandIn()
    private val orchestrator = GlobalContext.get().get<ServerOrchestrator>()
    private val prefs = GlobalContext.get().get<AppPreferences>()
    /**
     * proxyConnect uses the port that openShare passes to wireGuardConfig, and proxyListen uses
     * the port of the client's server address.
     */
    private val server = Server(
        id = "s1", name = "Дом",
        client = ClientConfig(serverAddress = "127.0.0.1:40000", vkLink = "https://vk.com/call/join/abc"),
        ssh = SshConfig("127.0.0.1", standIn.port, standIn.user, standIn.password),
        proxyListen = "0.0.0.0:40000", proxyConnect = "127.0.0.1:51820",
    )
    /**
     * Read fresh from standIn's files on each access, and empty when the file is absent, so tests
     * see peers as they are added or removed.
     */
    private val wgConf get() = standIn.files["/etc/wireguard/wg0.conf"].orEmpty()
    /**
     * A client id in the form the screen accepts; the proxy test enters it after an invalid one.
     */
    private val clientId = "0123456789abcdef0123456789abcdef"

    @After fun stop() = standIn.close()

    private fun text(id: Int) = context.getString(id)
    private fun click(id: Int) = compose.onNodeWithText(text(id)).performScrollTo().performClick()
    private fun type(label: Int, value: String) =
        compose.onNode(hasText(text(label)) and hasSetTextAction()).performScrollTo().performTextInput(value)
    /** Waits for [check], running the main looper too: an open dialog's spinner keeps the UI from idling. */
    private fun until(check: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); check() }
    private fun waitFor(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Installs the server with its own WireGuard on the stand-in, stores it and opens the Share tab. */
    private fun openShare(remote: suspend ServerController.() -> Unit = {}): ActivityScenario<MainActivity> {
        runBlocking {
            // withServer runs the block on a ServerController for the server's SSH settings:
            // install, WireGuard setup and start run in this order, then the test's own remote
            // setup.
            orchestrator.withServer(server.ssh!!) {
                install(server.startOptions())
                installWireGuard(ServerController.wireGuardConfig(51820))
                start(server.startOptions())
                remote()
            }
            // Stored and made active only after the remote setup, so the Share tab opens on this
            // server.
            prefs.addServer(server, activate = true)
        }
        val scenario = ActivityScenario.launch<MainActivity>(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity::class.java),
        )
        compose.onNodeWithText(text(R.string.nav_share)).performClick()
        // The WireGuard protocol description appears once the tab has loaded.
        waitFor(text(R.string.share_protocol_wg_desc))
        return scenario
    }

    private fun copiedLink(): ShareLink {
        // Uses the OnClick semantics action instead of a touch, so no position on screen is
        // needed.
        compose.onNodeWithContentDescription(text(R.string.copy)).performSemanticsAction(SemanticsActions.OnClick)
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip
        // Throws if the clipboard is empty or its text does not parse as a ShareLink.
        return ShareLink.parse(clip!!.getItemAt(0).text.toString())!!
    }

    @Test
    fun sharingAsVpnAddsAPeerAndShowsItsLinkWithQr() = openShare().use {
        type(R.string.share_user_name_label, "Алиса")
        click(R.string.share_create_button)
        waitFor(context.getString(R.string.share_result_title, "Алиса"))
        compose.onNodeWithContentDescription(text(R.string.share_result_qr)).assertExists()

        val link = copiedLink()
        assertEquals("127.0.0.1:40000", link.peer)
        assertEquals("https://vk.com/call/join/abc", link.vkLink)
        // The link's WireGuard config is the peer's own: its address is the one the server admits.
        val address = link.wgConf.lines().first { it.startsWith("Address") }.substringAfter("= ")
        assertEquals("10.66.66.2/32", address)
        // The server's config must list the peer's name and admit that same address in AllowedIPs.
        assertTrue("# Name = Алиса" in wgConf && "AllowedIPs = $address" in wgConf)

        // The copied link, pasted on the Add tab of an app without the owner's server, adds the server.
        runBlocking { prefs.deleteServer(server.id) }
        compose.onNodeWithText(text(R.string.nav_add)).performSemanticsAction(SemanticsActions.OnClick)
        click(R.string.add_paste_button)
        waitFor(text(R.string.import_confirm))
        // Two nodes can show the import_confirm text; the clickable one is the button.
        compose.onNode(hasText(text(R.string.import_confirm)) and hasClickAction()).performClick()
        waitFor(text(R.string.import_success_title))
        val imported = runBlocking { prefs.serversSnapshot.first().list.single().client }
        // The imported server keeps the link's peer address and WireGuard config.
        assertEquals(link.peer to link.wgConf, imported.serverAddress to imported.wireGuardConfig)
    }

    @Test
    fun withoutServersTheEmptyStateOpensTheAddTab() {
        // No servers are stored, so the Share tab shows its empty state.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(text(R.string.nav_share)).performClick()
            compose.onNodeWithText(text(R.string.share_empty_add)).performClick()
            compose.onNodeWithText(text(R.string.nav_add)).assertIsSelected()
        }
    }

    @Test
    fun sharingAsProxyTakesOnlyAValidClientId() = openShare().use {
        // Proxy sharing takes a client id. An invalid one shows an error and keeps the create
        // button disabled.
        click(R.string.share_protocol_proxy)
        type(R.string.share_user_name_label, "Боб")
        type(R.string.share_client_id_label, "not-an-id")
        compose.onNodeWithText(text(R.string.share_client_id_invalid)).assertExists()
        compose.onNodeWithText(text(R.string.share_create_button)).assertIsNotEnabled()

        // The field is found by its current invalid text, and its whole text is replaced with the
        // valid id.
        compose.onNode(hasText("not-an-id") and hasSetTextAction()).performTextReplacement(clientId)
        click(R.string.share_create_button)
        waitFor(context.getString(R.string.share_result_title, "Боб"))
        // A proxy share carries no WireGuard config, and the server's clients file gets one line
        // holding the id and the name.
        assertEquals("", copiedLink().wgConf)
        assertEquals("$clientId Боб\n", standIn.files["/etc/belrilix/clients"])
    }

    @Test
    fun usersTabListsPeersAndClientsRevokesAfterAskingAndResharesALink() = openShare {
        // The peer and the proxy client are added over SSH before launch, so the users tab lists
        // both.
        addPeer("Алиса")
        addClient(SharedClient("Боб", clientId))
    }.use {
        compose.onNodeWithText(text(R.string.share_tab_users)).performClick()
        waitFor("Алиса")
        compose.onNodeWithText(text(R.string.share_client_proxy_access)).assertExists()

        // The first revoke button belongs to the peer, and revoking asks for confirmation first.
        compose.onAllNodesWithText(text(R.string.share_peer_revoke))[0].performClick()
        compose.onNodeWithText(text(R.string.share_revoke_confirm)).performSemanticsAction(SemanticsActions.OnClick)
        // Revoking must remove the peer from the server's WireGuard config and from the list.
        until { "Алиса" !in wgConf && compose.onAllNodesWithText("Алиса").fetchSemanticsNodes().isEmpty() }

        // The proxy client is the remaining entry; resharing it shows a link that points at the
        // server's address.
        click(R.string.share_peer_reshare)
        waitFor(context.getString(R.string.share_result_title, "Боб"))
        assertEquals("127.0.0.1:40000", copiedLink().peer)
    }
}
