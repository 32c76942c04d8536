/*
 * Robolectric tests that start MainActivity through ActivityScenario under an empty Compose rule.
 * They check tab navigation, theme choice, link routing and support-ticket intents. Helpers read
 * strings from the context, find tabs by text plus selectability, and take singletons from the
 * global Koin context. Preferences written through those singletons before launch are therefore
 * what the activity reads. Each test closes its scenario with use before it launches the next one.
 */
package com.belrilix.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.domain.share.CredentialsDeepLinkBus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val homeTab get() = context.getString(R.string.nav_home)

    /**
     * The default intent looks like a launcher start. setClass sends every intent to MainActivity
     * explicitly.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        ActivityScenario.launch<MainActivity>(intent.setClass(context, MainActivity::class.java))

    /**
     * Takes the instance from the global Koin context, which must already be started by the
     * application.
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    /**
     * Waits up to two seconds for a first value and returns null on timeout. This is how the tests
     * show that nothing was published.
     */
    private fun <T> Flow<T>.next(): T? = runBlocking { withTimeoutOrNull(2_000) { first() } }

    /** A tab of the bar; some screens' titles repeat their tab's label. */
    private fun tab(label: Int) = compose.onNode(hasText(context.getString(label)) and isSelectable())
    /**
     * Fails unless exactly one node with the text exists and it is displayed.
     */
    private fun shows(id: Int) = compose.onNodeWithText(context.getString(id)).assertIsDisplayed()

    @Test
    fun startsOnHomeWithTheTabBarWhoseTabsOpenTheirScreens() {
        launch().use {
            tab(R.string.nav_home).assertIsSelected()
            shows(R.string.home_empty_title)
            // Pairs each tab with a text its screen shows. Home comes last, so the loop ends back
            // on the home screen.
            mapOf(
                R.string.nav_add to R.string.add_server_title, R.string.nav_share to R.string.share_title,
                R.string.nav_logs to R.string.logs_title, R.string.nav_settings to R.string.settings_servers,
                R.string.nav_profile to R.string.profile_login_action, R.string.nav_support to R.string.support_login_required,
                R.string.nav_home to R.string.home_empty_title,
            ).forEach { (label, shown) ->
                tab(label).performClick().assertIsSelected()
                shows(shown)
            }
            // A tab keeps its stack while another is open; tapping the open tab returns to its first screen.
            tab(R.string.nav_settings).performClick()
            // Opens a screen inside the settings tab so that there is something on its stack to
            // keep.
            compose.onNodeWithText(context.getString(R.string.settings_app)).performClick()
            shows(R.string.dynamic_theme_title)
            tab(R.string.nav_home).performClick()
            tab(R.string.nav_settings).performClick()
            shows(R.string.dynamic_theme_title)
            // A second tap on the tab that is already open, which takes the stack back to its
            // first screen.
            tab(R.string.nav_settings).performClick()
            shows(R.string.settings_servers)
        }
    }

    /** Starts with the stored theme settings; passes once the tab label's colour meets [expected]. */
    private fun startsWithTabLabelColour(mode: String, dynamic: Boolean, expected: (Color) -> Boolean) {
        // Writes the stored settings before launch so that the first composition already uses
        // them.
        runBlocking { koin<AppPreferences>().setThemeMode(mode); koin<AppPreferences>().setDynamicTheme(dynamic) }
        launch().use {
            // Polls for up to five seconds, because the theme may only apply after the preferences
            // flow emits.
            compose.waitUntil(5_000) {
                val layouts = mutableListOf<TextLayoutResult>()
                // The unmerged tree reaches the text node itself. The semantics action fills the
                // list with its layout, whose style colour is the colour actually drawn.
                compose.onNodeWithText(homeTab, useUnmergedTree = true)
                    .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
                expected(layouts.first().layoutInput.style.color)
            }
        }
    }

    @Test
    fun storedThemeModeAndDynamicColourDecideTheTheme() {
        // Dark schemes draw light text on dark surfaces, light schemes the reverse.
        startsWithTabLabelColour("dark", dynamic = false) { it.luminance() > 0.5f }
        startsWithTabLabelColour("light", dynamic = false) { it.luminance() < 0.5f }
        // Switches the Robolectric configuration to night mode so that "system" resolves to a dark
        // scheme.
        RuntimeEnvironment.setQualifiers("+night")
        startsWithTabLabelColour("system", dynamic = false) { it.luminance() > 0.5f }
        // Dynamic colour takes the scheme from the system palette in place of the app's own.
        // The selected tab's label is drawn in the scheme's secondary colour.
        startsWithTabLabelColour("system", dynamic = true) { it == dynamicDarkColorScheme(context).secondary }
    }

    @Test
    fun credentialsLinksOpenTheAppAndReachTheBusOtherLinksAreIgnored() {
        // Two links to test, one with the custom scheme and one https cabinet URL. Both must
        // resolve to MainActivity through its intent filters.
        val link = Uri.parse("xgrkturn://credentials?login=demo&password=secret")
        val cabinet = Uri.parse("https://my.cabinet.vendor.example/app/autoconfig?login=demo&password=secret")
        for (uri in listOf(link, cabinet)) {
            // MATCH_DEFAULT_ONLY finds only filters that include the DEFAULT category.
            val resolved = context.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, uri), PackageManager.MATCH_DEFAULT_ONLY)
            assertEquals(MainActivity::class.java.name, resolved?.activityInfo?.name)
        }
        val bus = koin<CredentialsDeepLinkBus>()
        launch(Intent(Intent.ACTION_VIEW, link)).use { scenario ->
            // The app-wide handler takes the link off the bus and logs in; no backend answers here.
            compose.waitUntil(10_000) {
                // Waits up to ten seconds for the login-failed text, which shows that the link
                // reached the login step.
                compose.onAllNodesWithText(context.getString(R.string.credentials_login_failed)).fetchSemanticsNodes().isNotEmpty()
            }
            // The activity's intent data is null after handling.
            scenario.onActivity { assertNull(it.intent.data) }
        }
        // A different host and path is not a credentials link, so nothing reaches the bus within
        // two seconds.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://cabinet.vendor.example/help?login=a&password=b"))).use {
            assertNull(bus.links.next())
        }
    }

    @Test
    fun supportTicketIntentOpensItsChatUnlessItsIdIsNotPositive() {
        fun ticket(id: Int) = Intent(Intent.ACTION_MAIN)
            .putExtra("support_ticket_id", id).putExtra("support_ticket_subject", "Не подключается")
        launch(ticket(7)).use {
            compose.onNodeWithText(context.getString(R.string.nav_support)).assertIsSelected()
            compose.onNodeWithText("Не подключается").assertIsDisplayed()
        }
        // A ticket id of 0 is not opened, and the app stays on the home tab.
        launch(ticket(0)).use { compose.onNodeWithText(homeTab).assertIsSelected() }
    }
}
