/*
 * Checks that LogsScreen shows what the proxy core logged and empties when the log is cleared. The
 * test starts a ProxyEngine from Koin directly, without the service, against a loopback
 * ServerSocket. It waits for the Connected phase in ProxyStore, stops the session, then reads the
 * screen. A rule chain registers ComponentActivity with the shadow package manager before the
 * Compose rule starts, because the rule launches that activity as its host.
 */
package com.belrilix.app.ui.screens.logs

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.config.CloudConfig
import com.belrilix.app.domain.proxy.ProxyEngine
import com.belrilix.app.domain.proxy.ProxyPhase
import com.belrilix.app.domain.proxy.ProxyStore
import com.belrilix.app.viewmodel.proxy.ProxyViewModel
import com.belrilix.core.mobile.Protector
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertNull
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogsScreenTest {
    /**
     * Not a rule on its own: it runs inside the chain below, after the package manager has the
     * host activity.
     */
    private val compose = createComposeRule()

    /** The app's manifest has no test host activity; the package manager gets one first. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun showsWhatTheCoreLoggedAndClearEmptiesIt() {
        val koin = GlobalContext.get()
        val viewModel = koin.get<ProxyViewModel>()
        // The view model is shared through Koin, so earlier logs are cleared to make the empty
        // message depend on this test only.
        viewModel.clearLogs()
        compose.setContent { LogsScreen(viewModel) }
        compose.onNodeWithText("Журнал пока пуст").assertExists()

        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { peer ->
            val engine = koin.get<ProxyEngine>()
            val client = ClientConfig(
                serverAddress = "127.0.0.1:${peer.localPort}",
                vkCallLinks = listOf("https://vk.com/call/join/abc"),
                threadsVk = 2,
                tunnelTransport = "none",
            )
            runBlocking {
                // The Protector lambda returns true for every socket it is handed. The last
                // argument is passed as null.
                val session = engine.start(client, CloudConfig.FALLBACK, Protector { true }, null)
                withTimeout(10_000) { ProxyStore.status.first { it.phase == ProxyPhase.Connected } }
                engine.stop(session)
            }
        }
        compose.onNodeWithText("connected: 2 streams", substring = true).assertExists()

        compose.onNodeWithContentDescription("Действия с журналом").performClick()
        compose.onNodeWithText("Очистить").performClick()
        compose.onNodeWithText("Журнал пока пуст").assertExists()
        // With nothing logged, exportLogs returns null.
        assertNull(viewModel.exportLogs())
    }
}
