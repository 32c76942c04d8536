/*
 * Drives MainActivity under Robolectric through the Settings tab's hub and its sub-screens, and
 * checks each change against AppPreferences, the activity's view model, or the UI after a restart.
 * Tests seed servers or flags through prefs before launch. launch keeps the scenario that
 * viewModel and pick read. waitFor polls because writes finish off the main thread and screens
 * debounce on the compose clock. Backups go through an in-memory document: backupFile registers
 * streams with Robolectric's content resolver, and pick answers the activity's pending picker with
 * that URI. restartKoin rebuilds the Koin graph, so a second launch reads settings back from
 * storage.
 */
package com.belrilix.app.ui.screens.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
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
import com.belrilix.app.appModule
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.server.Server
import com.belrilix.app.domain.backup.BackupManager
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Settings tab as the app reaches it: MainActivity, its tab bar and the settings graph. */
@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter rather than a stored value, so after restartKoin it returns the new graph's
     * AppPreferences instead of the stopped one's.
     */
    private val prefs: AppPreferences get() = GlobalContext.get().get()

    /**
     * Assigned by launch; viewModel and pick read it, so they work only after launch.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** The activity's own view model, the one its screens show. */
    private val viewModel: SettingsViewModel get() {
        var model: SettingsViewModel? = null
        // onActivity runs the block on the main thread and returns afterwards, so model is set by
        // the time checkNotNull reads it.
        scenario.onActivity { model = it.getViewModel() }
        return checkNotNull(model)
    }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)
    /**
     * single throws when no server, or more than one server, has this id.
     */
    private fun client(id: String) = runBlocking { prefs.serversSnapshot.first().list.single { it.id == id }.client }
    private fun addServers(vararg servers: Server) = runBlocking { servers.forEach { prefs.addServer(it) } }

    private fun launch() = ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).also { scenario = it }
    private fun openSettings() = compose.onNodeWithText(text(R.string.nav_settings)).performClick()
    /** The Settings tab, back on its hub, then the hub's [row]. */
    private fun open(row: Int) {
        openSettings()
        click(row)
    }
    private fun click(value: String) = compose.onNodeWithText(value).performScrollTo().performClick()
    private fun click(id: Int) = click(text(id))
    /**
     * No scroll here, because dialog buttons are not inside the scrolling list and are clicked
     * where they are.
     */
    private fun clickInDialog(id: Int) = compose.onNodeWithText(text(id)).performClick()

    /** A new Koin, so a new AppPreferences on the same store, as after the app's process restarts. */
    private fun restartKoin() {
        // Koin cannot be started while another instance is running, so the old one is stopped
        // first; the new AppPreferences is built over the same store.
        stopKoin()
        startKoin { androidContext(context); modules(appModule) }
    }

    /** Idles the UI until [condition] holds; writes finish off the main thread. */
    private fun waitFor(condition: () -> Boolean) {
        // A five-second wall-clock deadline, checked only after the condition fails, so a
        // condition that already holds returns on the first pass.
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            // Past the screens' debounce, which runs on the compose clock.
            compose.mainClock.advanceTimeBy(100)
            // waitForIdle lets recomposition and pending main-thread work settle before the
            // condition reads state.
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            // A short real sleep gives background writes time to progress between polls.
            Thread.sleep(20)
        }
    }

    private fun waitForText(value: String) = waitFor { compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for a message, then lets its snackbar time out so it covers nothing. */
    private fun waitForMessage(value: String) {
        waitForText(value)
        compose.mainClock.advanceTimeBy(10_000)
    }

    /** A picked document: bytes written to it are kept, reads return them. */
    private fun backupFile(name: String, bytes: ByteArray = ByteArray(0)): Uri {
        val uri = Uri.parse("content://documents/$name")
        // Shared by both suppliers. A write replaces it when its stream closes, and each read
        // opens a new stream over the latest bytes. With the default empty array, a read before
        // any write gets no bytes.
        var stored = bytes
        val resolver = shadowOf(context.contentResolver)
        resolver.registerOutputStreamSupplier(uri) {
            object : ByteArrayOutputStream() {
                /**
                 * Bytes are kept only on close, so a stream that is never closed leaves the
                 * previous contents in place.
                 */
                override fun close() { stored = toByteArray() }
            }
        }
        resolver.registerInputStreamSupplier(uri) { ByteArrayInputStream(stored) }
        return uri
    }

    /** Answers the file picker that the screen has just opened with [uri]. */
    private fun pick(uri: Uri) = scenario.onActivity {
        // nextStartedActivityForResult removes and returns the next recorded request, or null when
        // none is left, which ends the sequence. first throws if no create-document or
        // open-document request was started.
        val picker = generateSequence { shadowOf(it).nextStartedActivityForResult }
            .first { request -> request.intent.action in listOf(Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT) }
        // Delivers RESULT_OK with the URI as data to the request that started the picker, the way
        // a system picker returns its choice.
        shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun enterPassword(password: String, confirmation: String? = null) {
        compose.onNodeWithText(text(R.string.backup_password_label)).performTextInput(password)
        // The confirmation field is filled only when a confirmation is given; export passes one
        // and restore does not.
        confirmation?.let { compose.onNodeWithText(text(R.string.backup_password_confirm_label)).performTextInput(it) }
    }

    /**
     * Confirming the dialog makes the screen open the create-document picker, which the caller
     * then answers with pick.
     */
    private fun export(password: String, confirmation: String) {
        click(R.string.backup_export_title)
        enterPassword(password, confirmation)
        clickInDialog(R.string.backup_export_action)
    }

    /**
     * Here the picker is answered before the password is entered, the reverse of the export order.
     */
    private fun restore(file: Uri, password: String) {
        click(R.string.backup_restore_title)
        pick(file)
        enterPassword(password)
        clickInDialog(R.string.backup_restore_action)
    }

    @Test
    fun hubRowsOpenTheirScreens() {
        addServers(Server("a", "Дом"))
        launch().use {
            openSettings()
            // The providers row's preset subtitle shows on the hub before any row is opened.
            compose.onNodeWithText(text(R.string.providers_subtitle_preset)).assertExists()
            // Each row, then the tab again back to the hub; the single server opens its detail.
            mapOf(
                R.string.settings_servers to R.string.provider_server_settings, R.string.settings_app to R.string.dynamic_theme_title,
                R.string.settings_providers to R.string.providers_follow_preset, R.string.settings_advanced to R.string.nerd_mode,
                R.string.settings_about to R.string.about_links,
            ).forEach { (row, shown) ->
                click(text(row))
                // Waits for a text shown by the opened screen, then taps the tab to return to the
                // hub for the next row.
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
            // The second, inactive server is opened from the list of two, and then its server
            // settings.
            click(text(R.string.provider_server_settings))
            // ServerManagementScreen for "Работа", which is not the active server.
            waitForText(text(R.string.server_inactive_title))
        }
    }

    @Test
    fun clientSetupStoresCallLinkLinkCountsDnsAndPreset() {
        // Pools of three links each. The sliders later lower the counts, and the test expects the
        // active links to come from the front of each pool while the pool itself stays whole.
        val vk = List(3) { "https://vk.com/call/join/$it" }
        val wb = List(3) { "https://wb.example/call/$it" }
        addServers(Server("a", "Дом", ClientConfig(vkCallLinkPool = vk, wbLinkPool = wb)))
        // Stored before launch, so the first composition already sees developer mode on.
        runBlocking { prefs.setDeveloperMode(true) }
        launch().use {
            openSettings()
            click(text(R.string.settings_servers))
            // With one server, the servers row leads straight to that server's detail, where the
            // connection settings row is.
            click(text(R.string.provider_connection_settings))
            // performTextReplacement swaps the whole field text at once, so the stored link is the
            // new value alone.
            compose.onNode(hasSetTextAction() and hasText(text(R.string.call_link_label))).performTextReplacement("https://vk.com/call/join/new")
            waitFor { client("a").vkLink == "https://vk.com/call/join/new" }

            // The first two sliders are the VK and WB link counts.
            val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            // SetProgress sets a slider's value directly. 2 out of a pool of 3 is expected to
            // store a count of 2 and two active links.
            sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
            waitFor { client("a").let { it.vkLinkCount == 2 && it.vkCallLinks.size == 2 } }
            sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
            // 1 out of 3: only the pool's first link stays active, and the pool still holds all
            // three.
            waitFor { client("a").let { it.wbLinkCount == 1 && it.wbLinks == wb.take(1) && it.wbLinkPool == wb } }

            click(text(R.string.dns_mode_doh))
            waitFor { client("a").dnsMode == "doh" }
            // Only the error text for the invalid resolver is checked here; nothing is asserted
            // about what is stored.
            compose.onNode(hasSetTextAction() and hasText(text(R.string.dns_custom_label))).performScrollTo().performTextInput("not-a-dns")
            waitForText(text(R.string.dns_custom_invalid))

            click(text(R.string.performance_presets_button))
            compose.onNodeWithText("Default").performClick()
            compose.onNodeWithText(text(R.string.performance_preset_apply)).performClick()
            // The preset tapped by its Default label is expected to be stored with the id legacy
            // and 12 threads.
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
            // Two nodes carry the server settings description; the test taps the second of them.
            compose.onAllNodesWithContentDescription(text(R.string.provider_server_settings))[1].performClick()
            // The tap is expected to switch to the Settings tab and open the second server's
            // detail, where the connection mode row shows.
            compose.onNodeWithText(text(R.string.nav_settings)).assertIsSelected()
            waitForText("Второй")
            compose.onNodeWithText(text(R.string.connection_mode_title)).assertExists()
        }
    }

    @Test
    fun appSwitchesAreStoredAndShownAfterRestart() {
        // Seven switches, each turned on by a single click, so the test relies on every one of
        // them starting off.
        val switches = listOf(
            R.string.dynamic_theme_title, R.string.seasonal_decor_title, R.string.auto_connect_title,
            R.string.hotspot_proxy, R.string.restart_server_on_switch,
            R.string.suppress_update_prompt_title, R.string.suppress_tg_prompt_title,
        )
        launch().use {
            open(R.string.settings_app)
            switches.forEach { click(it) }
            click(R.string.theme_mode_dark)
            // The stored theme is awaited before the first activity closes, so the restart has it
            // to read back.
            waitFor { runBlocking { prefs.themeModeFlow.first() == "dark" } }
        }
        // use has already closed the first scenario, so Koin restarts with no activity running.
        restartKoin()
        launch().use {
            open(R.string.settings_app)
            // Waiting for the restored theme mode gives the screen time to load the stored values
            // before the switches are checked.
            waitFor { viewModel.themeMode.value == "dark" }
            switches.forEach { compose.onNodeWithText(text(it)).performScrollTo().assertIsOn() }
            runBlocking {
                // Three of the switches are also read straight from the new store.
                assertTrue(prefs.dynamicThemeFlow.first() && prefs.hotspotProxyFlow.first() && prefs.suppressTgPromptFlow.first())
            }
        }
    }

    @Test
    fun backupExportedWithPasswordRestoresChangedSettings() {
        addServers(Server("a", "Дом"))
        launch().use {
            open(R.string.settings_app)
            // Seasonal decor is turned on before the export, so the backup holds it as on.
            click(R.string.seasonal_decor_title)
            val file = backupFile("backup.bin")
            export("секрет", "секрет")
            // The export action has opened the create-document picker; answering it with the
            // in-memory file lets the backup bytes be written into that file.
            pick(file)
            waitForMessage(text(R.string.backup_export_ok))

            // Turned off again after the export, so only a working restore can bring it back on.
            click(R.string.seasonal_decor_title)
            waitFor { !viewModel.seasonalDecor.value }
            restore(file, "секрет")
            waitForMessage(text(R.string.backup_restore_ok, 1))
            compose.onNodeWithText(text(R.string.seasonal_decor_title)).performScrollTo().assertIsOn()
        }
    }

    @Test
    fun backupPasswordMismatchWrongPasswordAndForeignFileEachSayWhy() = launch().use {
        open(R.string.settings_app)
        // A password and confirmation that differ show the mismatch error and leave the dialog
        // open, so it is cancelled.
        export("один", "два")
        compose.onNodeWithText(text(R.string.backup_password_mismatch)).assertExists()
        clickInDialog(R.string.cancel)

        // A real backup from BackupManager, encrypted with one password and restored with another,
        // must fail on the password.
        val bytes = runBlocking { GlobalContext.get().get<BackupManager>().export("верный") }
        restore(backupFile("backup.bin", bytes), "неверный")
        waitForMessage(text(R.string.backup_restore_bad_password))

        // Plain text is not a backup at all, and the screen is expected to report a bad file
        // rather than a bad password.
        restore(backupFile("notes.txt", "просто текст".toByteArray()), "верный")
        waitForMessage(text(R.string.backup_restore_bad_file))
    }

    @Test
    fun resetAppSettingsKeepsServers() {
        addServers(Server("a", "Дом"))
        // Stored before launch; after the reset it is expected to be off.
        runBlocking { prefs.setNerdMode(true) }
        launch().use {
            open(R.string.settings_app)
            click(R.string.seasonal_decor_title)
            click(R.string.reset_app_settings_title)
            clickInDialog(R.string.reset)
            waitFor { runBlocking { !prefs.nerdModeFlow.first() } }
            compose.onNodeWithText(text(R.string.seasonal_decor_title)).performScrollTo().assertIsOff()
            // Servers survive the reset: a is still the only stored server.
            runBlocking { assertEquals(listOf("a"), prefs.serversSnapshot.first().list.map { it.id }) }
        }
    }

    @Test
    fun fiveLogoTapsRevealDeveloperModeAndPrivacyStaysOnUntilItIsOn(): Unit = launch().use {
        open(R.string.settings_advanced)
        // Developer mode starts hidden, so no node carries its text.
        compose.onAllNodesWithText(text(R.string.developer_mode)).assertCountEquals(0)
        // Privacy mode starts on and cannot be switched while developer mode is hidden.
        compose.onNodeWithText(text(R.string.privacy_mode_title)).assertIsOn().assertIsNotEnabled()

        open(R.string.settings_about)
        // The logo is matched as a clickable node with neither text nor content description;
        // onNode fails if more than one node fits.
        val logo = SemanticsMatcher("logo") {
            SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
                SemanticsProperties.ContentDescription !in it.config
        }
        // Five taps on the logo must reveal developer mode, which the view model's flag confirms.
        repeat(5) { compose.onNode(logo).performClick() }
        waitFor { viewModel.developerModeRevealed.value }

        open(R.string.settings_advanced)
        // Developer mode starts off, and turning it on enables the privacy switch.
        compose.onNodeWithText(text(R.string.developer_mode)).assertIsOff().performClick()
        waitFor { viewModel.developerMode.value }
        compose.onNodeWithText(text(R.string.privacy_mode_title)).assertIsEnabled().performClick()
        waitFor { !viewModel.privacyMode.value }
        // Turning developer mode off again is expected to turn privacy back on and lock it, as the
        // final asserts check.
        compose.onNodeWithText(text(R.string.developer_mode)).performClick()
        waitFor { viewModel.privacyMode.value }
        compose.onNodeWithText(text(R.string.privacy_mode_title)).assertIsOn().assertIsNotEnabled()
    }

    @Test
    fun providersAreStoredInTheActiveServerAndTheLastOneStaysOn() {
        runBlocking {
            prefs.addServer(Server("a", "Дом"))
            // b is added with activate = true, so the providers screen edits b, and a shows that
            // other servers are left alone.
            prefs.addServer(Server("b", "Работа"), activate = true)
        }
        launch().use {
            open(R.string.settings_providers)
            // Turning follow-preset off lets the provider switches be changed.
            click(R.string.providers_follow_preset)
            waitFor { !client("b").providersFollowPreset }
            click(R.string.multi_mode_fallback)
            // Switches: follow preset first, then the providers in display order (vk, wb, yandex).
            compose.onAllNodes(isToggleable())[2].performScrollTo().performClick()
            compose.onAllNodes(isToggleable())[3].performScrollTo().performClick()
            // All three providers are expected to be stored in display order.
            waitFor { client("b").providers == listOf("vk", "wb", "yandex") }
            // The fallback mode is stored on the same server.
            assertEquals("fallback", client("b").multiMode)
            // VK dragged below WB and Yandex in one move.
            val handle = compose.onAllNodesWithContentDescription(text(R.string.providers_drag_handle))[0].performScrollTo()
            // Down, twenty moves of 20 pixels, up: 400 pixels in all, which carries the first row
            // past the other two.
            handle.performTouchInput { down(center) }
            // Each step its own frame, as a finger moves.
            repeat(20) { handle.performTouchInput { moveBy(Offset(0f, 20f)) } }
            handle.performTouchInput { up() }
            waitFor { client("b").providers == listOf("wb", "yandex", "vk") }

            // After the reorder, indexes 1 to 3 are the providers in their new order. Switching
            // off the first two leaves only the third, the row that was dragged to the end.
            compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
            compose.onAllNodes(isToggleable())[2].performScrollTo().performClick()
            waitFor { client("b").effectiveProviders() == listOf("vk") }
            // Switching off the last provider left is refused with a message, and the stored list
            // does not change.
            compose.onAllNodes(isToggleable())[3].performScrollTo().performClick()
            waitForMessage(text(R.string.providers_last_required))
            assertEquals(listOf("vk"), client("b").effectiveProviders())
            // Only the active server b was changed; a still follows the preset.
            assertTrue(client("a").providersFollowPreset)
            assertFalse(client("b").providersFollowPreset)
        }
    }
}
