/*
 * Drives the update flow end to end under Robolectric against a BackendStandIn that the app is
 * pointed at. It covers the offer after login, the download with progress, the handoff to the
 * package installer, manual checks from the app settings screen, and the suppressed prompt. The
 * backend is closed after each test. Waits poll the Compose tree because the app's work runs off
 * the main thread.
 */
package com.belrilix.app.domain.update

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belrilix.app.MainActivity
import com.belrilix.app.R
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.domain.UpdateState
import com.belrilix.app.domain.client.ClientRepository
import com.belrilix.app.standin.BackendStandIn
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * usedByApp runs when the test class is constructed, before any activity starts.
     */
    private val backend = BackendStandIn().usedByApp()

    @After
    fun stopBackend() = backend.close()

    /**
     * Formats the string resource with its arguments, so the text matches what the UI renders.
     */
    private fun text(id: Int, vararg args: Any): String = context.getString(id, *args)

    /** Idles the UI until [condition] holds; the app's work runs off the main thread. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * Returns once at least one node shows exactly this text.
     */
    private fun waitForText(value: String) = waitFor { compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }

    /** Starts the app from a credentials link: it logs in, and the login checks for an update silently. */
    private fun withApp(block: () -> Unit) = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_VIEW, Uri.parse("xgrkturn://credentials?login=demo&password=secret")).setClass(context, MainActivity::class.java),
    ).use { block() }

    @Test
    fun newerReleaseIsOfferedDownloadedWithProgressAndHandedToTheInstaller() = withApp {
        // The backend's release is expected to be 1.1.0, and the login from the link is expected
        // to bring the offer up without a tap.
        waitForText(text(R.string.update_available, "1.1.0"))
        // While the stand-in is held, the APK doesn't come and the dialog shows the download.
        synchronized(backend) {
            compose.onNodeWithText(text(R.string.update_download)).performClick()
            // The progress reads 0 because the download cannot advance while this thread holds the
            // backend's lock.
            waitForText(text(R.string.update_downloading, 0))
        }
        waitForText(text(R.string.update_ready_title))
        compose.onNodeWithText(text(R.string.update_install)).performClick()
        // Robolectric records started activities, so the install intent can be read back instead
        // of going to a real installer.
        val installer = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("${context.packageName}.fileprovider", installer.data?.authority)
        // Opening the FileProvider URI and finding AndroidManifest.xml as the first zip entry
        // shows that an APK file was actually written.
        ZipInputStream(context.contentResolver.openInputStream(installer.data!!)).use {
            assertEquals("AndroidManifest.xml", it.nextEntry?.name)
        }
    }

    @Test
    fun checkOnTheAppScreenShowsAnErrorWithTheBackendDownAndNoUpdateForTheSameVersion() {
        // Logging in before the launch means the app starts signed in without a link.
        runBlocking { GlobalContext.get().get<ClientRepository>().login("demo", "secret").getOrThrow() }
        backend.state.getJSONObject("updates").put("turn-eu", "1.0")
        // Down from the start: the app's key sync at start would otherwise cache the release.
        backend.up = false
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(text(R.string.nav_settings)).performClick()
            compose.onNodeWithText(text(R.string.settings_app)).performClick()
            // Tapping the version row starts a manual check, which fails while the backend is
            // down.
            compose.onNodeWithText(text(R.string.update_current_version, "1.0")).performScrollTo().performClick()
            waitForText(text(R.string.update_error))
            backend.up = true
            // Tapping the error row checks again. With the backend up and the same version, the
            // result is "no update".
            compose.onNodeWithText(text(R.string.update_error)).performScrollTo().performClick()
            waitForText(text(R.string.update_no_update))
        }
    }

    @Test
    fun silentCheckWithThePromptSuppressedShowsNothing() {
        // The flag is set before the launch, so the silent check after login already sees it.
        runBlocking { GlobalContext.get().get<AppPreferences>().setSuppressUpdatePrompt(true) }
        withApp {
            // The test waits on the manager's state rather than the UI, because with the prompt
            // suppressed there is nothing on screen to wait for.
            waitFor { GlobalContext.get().get<UpdateManager>().state.value is UpdateState.Available }
            compose.waitForIdle()
            compose.onAllNodesWithText(text(R.string.update_available_title)).assertCountEquals(0)
        }
    }
}
