package com.belrilix.app.ui.screens.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belrilix.app.MainActivity
import com.belrilix.app.R
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.server.Server
import com.belrilix.app.domain.client.ClientRepository
import com.belrilix.app.server.waitFor
import com.belrilix.app.standin.BackendStandIn
import com.belrilix.app.viewmodel.settings.CloudSyncEvent
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The account jobs through MainActivity, against the backend stand-in and its demo account. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val standIn = BackendStandIn().usedByApp()
    private val prefs get() = GlobalContext.get().get<AppPreferences>()

    @After fun stopStandIn() = standIn.close()

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        ActivityScenario.launch<MainActivity>(intent.setClass(context, MainActivity::class.java))

    /**
     * Login and password go into the query without escaping, so they must be text that needs none.
     */
    private fun link(login: String, password: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("xgrkturn://credentials?login=$login&password=$password"))

    private fun waitForText(value: String) =
        compose.waitFor { compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun openProfile() = compose.onNodeWithText(text(R.string.nav_profile)).performClick()

    private fun field(label: Int) = compose.onNode(hasText(text(label)) and hasSetTextAction())

    /**
     * getOrThrow makes a failed login fail the test at once, not later at an assertion.
     */
    private fun logIn() = runBlocking { GlobalContext.get().get<ClientRepository>().login("demo", "secret").getOrThrow() }

    /**
     * Reads the session flow's current value, so callers poll it while a login or logout is still
     * running.
     */
    private fun session() = prefs.clientSessionFlow.value

    private fun account(login: String) = standIn.state.getJSONArray("accounts").let { all ->
        (0 until all.length()).map { all.getJSONObject(it) }.first { it.getString("login") == login }
    }

    @Test
    fun loginShowsTheAccountsKeysWrongPasswordAndEmptyFieldsShowTheirErrors() {
        launch().use {
            openProfile()
            val submit = compose.onNodeWithText(text(R.string.profile_login_action))
            // With both fields empty the login button is disabled.
            submit.assertIsNotEnabled()
            field(R.string.profile_login_field).performTextInput("demo")
            field(R.string.profile_password_field).performTextInput("wrong")
            submit.performScrollTo().performClick()
            // A wrong password leaves the user logged out and shows the error. The password is
            // then replaced, not appended to.
            waitForText("Неверный логин или пароль")
            field(R.string.profile_password_field).performTextClearance()
            field(R.string.profile_password_field).performTextInput("secret")
            submit.performScrollTo().performClick()
            waitForText("Европа 1")
            compose.onNodeWithText("Азия").assertExists()
            assertEquals("demo", session()?.login)
        }
    }

    @Test
    fun refreshedKeysAreUsedOnTheActiveServerFrozenOneIsRefusedLogoutClearsSessionAndCaches() {
        runBlocking { prefs.addServer(Server("s1", "Мой сервер"), activate = true) }
        // The device report after login fails; the login stands all the same.
        standIn.route("POST", "/desktop-meta") { BackendStandIn.Reply(500, """{"error":"down"}""") }
        logIn()
        launch().use {
            openProfile()
            waitForText("Европа 1")
            // The frozen key has its mark in place of the button that uses a key.
            compose.onNodeWithText(text(R.string.profile_key_unavailable)).assertExists()
            // Three keys are listed, one frozen, so two use buttons remain.
            compose.onAllNodesWithText(text(R.string.profile_key_use)).assertCountEquals(2)
            synchronized(standIn) {
                account("demo").getJSONArray("keys").put(JSONObject(account("demo").getJSONArray("keys").getJSONObject(0).toString())
                    .put("id", 104).put("name", "turn-eu:demo-4").put("vpn_name", "Новый ключ"))
            }
            compose.onNodeWithText(text(R.string.profile_keys_refresh)).performClick()
            // The refresh fetches the new key list, so the added key appears without logging in
            // again.
            waitForText("Новый ключ")
            // The first use button belongs to the first key, so its config, id and service name
            // end up on the single stored server.
            compose.onAllNodesWithText(text(R.string.profile_key_use))[0].performScrollTo().performClick()
            waitForText(text(R.string.profile_key_imported, "Европа 1"))
            val client = runBlocking { prefs.serversSnapshot.first() }.list.single().client
            assertEquals(account("demo").getJSONArray("keys").getJSONObject(0).getString("config"), client.wireGuardConfig)
            assertEquals(101, client.profileKeyId)
            assertEquals("turn-eu", client.cloudServiceName)

            compose.onNodeWithText(text(R.string.profile_logout)).performScrollTo().performClick()
            compose.waitFor {
                // Logout must drop the session, the stored keys, the cached config ids and the
                // stored config for the service name. It must also unlink the key id from the
                // server while keeping the server.
                session() == null && runBlocking {
                    prefs.loadClientKeys("demo") == null && prefs.loadCachedKeyConfigIds("demo").isEmpty() &&
                        prefs.loadXTurnConfig("turn-eu") == null && prefs.serversSnapshot.first().list.single().client.profileKeyId == null
                }
            }
        }
    }

    @Test
    fun withTheStandInStoppedKeysComeFromTheCacheAndTheScreenSaysSo() {
        logIn()
        val api = standIn.apiBase
        standIn.close()
        // The property points the launched app at the closed address, so every key request fails
        // and the screen falls back to the keys cached by the login above.
        System.setProperty("belrilix.clientApi", api)
        launch().use {
            openProfile()
            waitForText(text(R.string.profile_keys_cached))
            compose.onNodeWithText("Европа 1").assertExists()
        }
    }

    @Test
    fun credentialsLinkLogsInSilentlyWhenLoggedOutAndAsksBeforeSwitchingLogins() {
        // While logged out, the link logs in without asking, so the session just has to become
        // demo.
        launch(link("demo", "secret")).use { compose.waitFor { session()?.login == "demo" } }
        synchronized(standIn) {
            standIn.state.getJSONArray("accounts")
                .put(JSONObject().put("login", "guest").put("password", "guest-pass").put("keys", JSONArray()))
        }
        launch(link("guest", "guest-pass")).use {
            // While another login is active, the link asks before switching, and the session stays
            // demo until confirmed.
            waitForText(text(R.string.credentials_switch_title))
            assertEquals("demo", session()?.login)
            compose.onNodeWithText(text(R.string.credentials_switch_confirm)).performClick()
            compose.waitFor { session()?.login == "guest" }
        }
    }

    @Test
    fun cloudConfigSyncStoresTheCommonConfigWithItsTimeAndAFailureReportsAnError() {
        launch().use { scenario ->
            val common = standIn.state.getJSONObject("configs").getJSONObject("common").getJSONArray("vk_call_links")
            compose.waitFor {
                // The sync at launch must store the first two common call links and a sync time
                // above zero.
                runBlocking { prefs.loadCloudConfig()?.vkCallLinks == listOf(common.getString(0), common.getString(1)) &&
                    prefs.cloudConfigLastSyncAtFlow.first() > 0 }
            }
            standIn.up = false
            lateinit var settings: SettingsViewModel
            scenario.onActivity { settings = it.getViewModel() }
            // UNDISPATCHED with Unconfined starts collecting at once on this thread, so the
            // subscription exists before syncCloudConfig is called and its event is not emitted
            // ahead of the collector.
            val event = CoroutineScope(Dispatchers.Unconfined).async(start = CoroutineStart.UNDISPATCHED) {
                settings.cloudSyncEvents.first()
            }
            settings.syncCloudConfig()
            compose.waitFor { event.isCompleted }
            assertEquals(CloudSyncEvent.Error("""{"error":"unavailable"}"""), runBlocking { event.await() })
        }
    }
}
