package com.belrilix.app.ui.screens.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.belrilix.app.R
import com.belrilix.app.appModule
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.server.Server
import com.belrilix.app.domain.backup.BackupManager
import com.belrilix.app.server.withHostActivity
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
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private val rule = createComposeRule()

    @get:Rule
    val host = withHostActivity(rule)

    private val shown = mutableStateOf<SettingsViewModel?>(null)
    private val viewModel: SettingsViewModel get() = checkNotNull(shown.value)

    /** What the file pickers answer next. */
    private var pickedUri: Uri? = null
    private val pickers = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(
                requestCode: Int,
                contract: ActivityResultContract<I, O>,
                input: I,
                options: ActivityOptionsCompat?,
            ) {
                dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(pickedUri))
            }
        }
    }

    private fun newViewModel(): SettingsViewModel = GlobalContext.get().get()
    private fun prefs(): AppPreferences = GlobalContext.get().get()
    private fun text(id: Int, vararg args: Any): String = context.getString(id, *args)

    private fun show(content: @Composable (SettingsViewModel) -> Unit) {
        shown.value = newViewModel()
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickers) { content(viewModel) }
        }
    }

    /** A new Koin: a new AppPreferences on the same store and a new view model, as after a restart. */
    private fun restart() {
        stopKoin()
        startKoin { androidContext(context); modules(appModule) }
        shown.value = newViewModel()
    }

    private fun click(id: Int) = rule.onNodeWithText(text(id)).performScrollTo().performClick()
    private fun clickInDialog(id: Int) = rule.onNodeWithText(text(id)).performClick()

    /** Idles the UI until [condition] holds; writes finish off the main thread. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            rule.waitForIdle()
            if (condition()) return
            if (System.currentTimeMillis() > end) {
                println("DBGTREE " + rule.onRoot().printToString(Int.MAX_VALUE))
                error("condition not met in time")
            }
            Thread.sleep(20)
        }
    }

    /** Waits for a message, then lets its snackbar time out so it covers nothing. */
    private fun waitForText(value: String) {
        waitFor { rule.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }
        rule.mainClock.advanceTimeBy(10_000)
    }

    /** A picked document: bytes written to it are kept, reads return them. */
    private fun backupFile(name: String, bytes: ByteArray? = null): Uri {
        val uri = Uri.parse("content://documents/$name")
        var stored = bytes ?: ByteArray(0)
        val resolver = shadowOf(context.contentResolver)
        resolver.registerOutputStreamSupplier(uri) {
            object : ByteArrayOutputStream() {
                override fun close() { stored = toByteArray() }
            }
        }
        resolver.registerInputStreamSupplier(uri) { ByteArrayInputStream(stored) }
        return uri.also { pickedUri = it }
    }

    private fun enterPassword(password: String, confirmation: String? = null) {
        rule.onNodeWithText(text(R.string.backup_password_label)).performTextInput(password)
        confirmation?.let { rule.onNodeWithText(text(R.string.backup_password_confirm_label)).performTextInput(it) }
    }

    @Test
    fun appSwitchesAreStoredAndShownAfterRestart() {
        val switches = listOf(
            R.string.dynamic_theme_title, R.string.seasonal_decor_title, R.string.auto_connect_title,
            R.string.hotspot_proxy, R.string.restart_server_on_switch,
            R.string.suppress_update_prompt_title, R.string.suppress_tg_prompt_title,
        )
        show { AppScreen(it) {} }
        switches.forEach { click(it) }
        click(R.string.theme_mode_dark)
        waitFor { runBlocking { prefs().themeModeFlow.first() == "dark" } }

        restart()
        waitFor { viewModel.themeMode.value == "dark" }
        switches.forEach { rule.onNodeWithText(text(it)).performScrollTo().assertIsOn() }
        runBlocking {
            val prefs = prefs()
            assertTrue(prefs.dynamicThemeFlow.first() && prefs.hotspotProxyFlow.first() && prefs.suppressTgPromptFlow.first())
        }
    }

    @Test
    fun backupExportedWithPasswordRestoresChangedSettings() {
        runBlocking { prefs().addServer(Server("a", "Дом")) }
        show { AppScreen(it) {} }
        click(R.string.seasonal_decor_title)
        backupFile("backup.bin")
        click(R.string.backup_export_title)
        enterPassword("секрет", "секрет")
        clickInDialog(R.string.backup_export_action)
        waitForText(text(R.string.backup_export_ok))

        click(R.string.seasonal_decor_title)
        waitFor { !viewModel.seasonalDecor.value }
        click(R.string.backup_restore_title)
        enterPassword("секрет")
        clickInDialog(R.string.backup_restore_action)
        waitForText(text(R.string.backup_restore_ok, 1))
        rule.onNodeWithText(text(R.string.seasonal_decor_title)).performScrollTo().assertIsOn()
    }

    @Test
    fun backupPasswordMismatchWrongPasswordAndForeignFileEachSayWhy() {
        show { AppScreen(it) {} }
        click(R.string.backup_export_title)
        enterPassword("один", "два")
        clickInDialog(R.string.backup_export_action)
        rule.onNodeWithText(text(R.string.backup_password_mismatch)).assertExists()
        clickInDialog(R.string.cancel)

        val bytes = runBlocking { GlobalContext.get().get<BackupManager>().export("верный") }
        backupFile("backup.bin", bytes)
        click(R.string.backup_restore_title)
        enterPassword("неверный")
        clickInDialog(R.string.backup_restore_action)
        waitForText(text(R.string.backup_restore_bad_password))

        backupFile("notes.txt", "просто текст".toByteArray())
        click(R.string.backup_restore_title)
        enterPassword("верный")
        clickInDialog(R.string.backup_restore_action)
        waitForText(text(R.string.backup_restore_bad_file))
    }

    @Test
    fun resetAppSettingsKeepsServers() {
        runBlocking {
            prefs().addServer(Server("a", "Дом"))
            prefs().setNerdMode(true)
        }
        show { AppScreen(it) {} }
        click(R.string.seasonal_decor_title)
        click(R.string.reset_app_settings_title)
        clickInDialog(R.string.reset)
        waitFor { runBlocking { !prefs().nerdModeFlow.first() } }
        rule.onNodeWithText(text(R.string.seasonal_decor_title)).performScrollTo().assertIsOff()
        runBlocking { assertEquals(listOf("a"), prefs().serversSnapshot.first().list.map { it.id }) }
    }

    @Test
    fun fiveLogoTapsRevealDeveloperModeAndPrivacyStaysOnUntilItIsOn() {
        var about by mutableStateOf(false)
        show { if (about) AboutScreen(it) {} else AdvancedScreen(it) {} }
        rule.onAllNodesWithText(text(R.string.developer_mode)).assertCountEquals(0)
        rule.onNodeWithText(text(R.string.privacy_mode_title)).assertIsOn().assertIsNotEnabled()

        about = true
        val logo = SemanticsMatcher("logo") {
            SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
                SemanticsProperties.ContentDescription !in it.config
        }
        repeat(5) { rule.onNode(logo).performClick() }
        waitFor { viewModel.developerModeRevealed.value }

        about = false
        rule.onNodeWithText(text(R.string.developer_mode)).assertIsOff().performClick()
        waitFor { viewModel.developerMode.value }
        rule.onNodeWithText(text(R.string.privacy_mode_title)).assertIsEnabled().performClick()
        waitFor { !viewModel.privacyMode.value }
        rule.onNodeWithText(text(R.string.developer_mode)).performClick()
        waitFor { viewModel.privacyMode.value }
        rule.onNodeWithText(text(R.string.privacy_mode_title)).assertIsOn().assertIsNotEnabled()
    }

    @Test
    fun providersAreStoredInTheActiveServerAndTheLastOneStaysOn() {
        runBlocking {
            prefs().addServer(Server("a", "Дом"))
            prefs().addServer(Server("b", "Работа"), activate = true)
        }
        show { ProvidersScreen(it) {} }
        fun saved(): ClientConfig = runBlocking { prefs().serversSnapshot.first().list.single { it.id == "b" }.client }

        click(R.string.providers_follow_preset)
        waitFor { !saved().providersFollowPreset }
        click(R.string.multi_mode_fallback)
        // Switches: follow preset first, then the providers in display order (vk, wb, yandex).
        rule.onAllNodes(isToggleable())[2].performScrollTo().performClick()
        waitFor { saved().providers == listOf("vk", "wb") }
        assertEquals("fallback", saved().multiMode)
        // WB dragged above VK.
        rule.onAllNodesWithContentDescription(text(R.string.providers_drag_handle))[1].performScrollTo().performTouchInput {
            down(center)
            repeat(10) { moveBy(Offset(0f, -20f)) }
            up()
        }
        waitFor { saved().providers == listOf("wb", "vk") }

        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        waitFor { saved().effectiveProviders() == listOf("vk") }
        rule.onAllNodes(isToggleable())[2].performScrollTo().performClick()
        waitForText(text(R.string.providers_last_required))
        assertEquals(listOf("vk"), saved().effectiveProviders())
        runBlocking { assertTrue(prefs().serversSnapshot.first().list.single { it.id == "a" }.client.providersFollowPreset) }
        assertFalse(saved().providersFollowPreset)
    }
}
