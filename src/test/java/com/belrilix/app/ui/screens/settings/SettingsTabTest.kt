package com.belrilix.app.ui.screens.settings

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belrilix.app.MainActivity
import com.belrilix.app.R
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.server.Server
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The Settings tab as the app reaches it: MainActivity, its tab bar and the settings graph. */
@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs: AppPreferences get() = GlobalContext.get().get()

    private fun text(id: Int) = context.getString(id)
    private fun client(id: String) = runBlocking { prefs.serversSnapshot.first().list.single { it.id == id }.client }
    private fun addServers(vararg servers: Server) = runBlocking { servers.forEach { prefs.addServer(it) } }

    private fun launch() = ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java))
    private fun openSettings() = compose.onNodeWithText(text(R.string.nav_settings)).performClick()
    private fun click(value: String) = compose.onNodeWithText(value).performScrollTo().performClick()

    /** Idles the UI until [condition] holds; writes finish off the main thread. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            // Past the screens' debounce, which runs on the compose clock.
            compose.mainClock.advanceTimeBy(100)
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(20)
        }
    }

    private fun waitForText(value: String) = waitFor { compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun hubRowsOpenTheirScreens() {
        addServers(Server("a", "Дом"))
        launch().use {
            openSettings()
            compose.onNodeWithText(text(R.string.providers_subtitle_preset)).assertExists()
            // Each row, then the tab again back to the hub; the single server opens its detail.
            mapOf(
                R.string.settings_servers to R.string.provider_server_settings, R.string.settings_app to R.string.dynamic_theme_title,
                R.string.settings_providers to R.string.providers_follow_preset, R.string.settings_advanced to R.string.nerd_mode,
                R.string.settings_about to R.string.about_links,
            ).forEach { (row, shown) ->
                click(text(row))
                waitForText(text(shown))
                openSettings()
            }
        }
    }

    @Test
    fun serversListOpensDetailAndItsServerSettings() {
        addServers(Server("a", "Дом"), Server("b", "Работа"))
        launch().use {
            openSettings()
            click(text(R.string.settings_servers))
            click("Работа")
            click(text(R.string.provider_server_settings))
            // ServerManagementScreen for "Работа", which is not the active server.
            waitForText(text(R.string.server_inactive_title))
        }
    }

    @Test
    fun clientSetupStoresCallLinkLinkCountsDnsAndPreset() {
        val vk = List(3) { "https://vk.com/call/join/$it" }
        val wb = List(3) { "https://wb.example/call/$it" }
        addServers(Server("a", "Дом", ClientConfig(vkCallLinkPool = vk, wbLinkPool = wb)))
        runBlocking { prefs.setDeveloperMode(true) }
        launch().use {
            openSettings()
            click(text(R.string.settings_servers))
            click(text(R.string.provider_connection_settings))
            compose.onNode(hasSetTextAction() and hasText(text(R.string.call_link_label))).performTextReplacement("https://vk.com/call/join/new")
            waitFor { client("a").vkLink == "https://vk.com/call/join/new" }

            // The first two sliders are the VK and WB link counts.
            val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
            waitFor { client("a").let { it.vkLinkCount == 2 && it.vkCallLinks.size == 2 } }
            sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
            waitFor { client("a").let { it.wbLinkCount == 1 && it.wbLinks == wb.take(1) && it.wbLinkPool == wb } }

            click(text(R.string.dns_mode_doh))
            waitFor { client("a").dnsMode == "doh" }
            compose.onNode(hasSetTextAction() and hasText(text(R.string.dns_custom_label))).performScrollTo().performTextInput("not-a-dns")
            waitForText(text(R.string.dns_custom_invalid))

            click(text(R.string.performance_presets_button))
            compose.onNodeWithText("Default").performClick()
            compose.onNodeWithText(text(R.string.performance_preset_apply)).performClick()
            waitFor { client("a").let { it.performancePresetId == "legacy" && it.threads == 12 } }
        }
    }

    @Test
    fun homeSheetSettingsButtonOpensThatServersDetail() {
        addServers(Server("a", "Первый"), Server("b", "Второй"))
        launch().use {
            waitForText("Второй")
            // The sheet's title lies below the tab bar at the peek height: it is dragged up by its handle.
            compose.onNodeWithContentDescription("Drag handle").performTouchInput { swipeUp() }
            compose.onAllNodesWithContentDescription(text(R.string.provider_server_settings))[1].performClick()
            compose.onNodeWithText(text(R.string.nav_settings)).assertIsSelected()
            waitForText("Второй")
            compose.onNodeWithText(text(R.string.connection_mode_title)).assertExists()
        }
    }
}
