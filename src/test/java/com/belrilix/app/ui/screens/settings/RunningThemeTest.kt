/*
 * Checks that changing the theme mode through the activity's SettingsViewModel recolours the UI
 * that is already running, with no relaunch. tabLabelLuminance asks Compose for the text layout of
 * the logs tab label and reads the luminance of its colour. The test sets light mode and waits for
 * a dark label, then sets dark mode and waits for a light one.
 */
package com.belrilix.app.ui.screens.settings

import android.content.Context
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belrilix.app.MainActivity
import com.belrilix.app.R
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RunningThemeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Luminance of a tab label: text is dark on a light scheme and light on a dark one. */
    private fun tabLabelLuminance(): Float {
        val layouts = mutableListOf<TextLayoutResult>()
        // useUnmergedTree reaches the label's own text node, which holds the layout; the
        // GetTextLayoutResult action fills the list it is given.
        compose.onNodeWithText(context.getString(R.string.nav_logs), useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        // Luminance runs from 0 for black to 1 for white, so the 0.5 threshold in the test
        // separates dark text from light text.
        return layouts.first().layoutInput.style.color.luminance()
    }

    @Test
    fun switchingThemeModeToDarkRethemesTheRunningApp() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.getViewModel<SettingsViewModel>().setThemeMode("light") }
            // Setting light first gives a known starting point before the switch to dark; each
            // recomposition gets up to five seconds.
            compose.waitUntil(5_000) { tabLabelLuminance() < 0.5f }
            // The activity's own view model, the one the App screen's theme buttons write through.
            scenario.onActivity { it.getViewModel<SettingsViewModel>().setThemeMode("dark") }
            compose.waitUntil(5_000) { tabLabelLuminance() > 0.5f }
        }
    }
}
