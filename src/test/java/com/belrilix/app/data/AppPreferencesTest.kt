/*
 * Checks AppPreferences and BackupManager as Koin builds them under Robolectric: editing the
 * server list, settings and privacy rules, backup round trips, and reset. Each test takes
 * AppPreferences from the running global Koin. restartKoin stops Koin and starts it again with
 * appModule, so a new instance reads the same on-disk store, or an empty one when the datastore
 * folder is wiped first. Each flow is read with first(), so an assertion sees the current value
 * left by the awaited suspend call before it.
 */
package com.belrilix.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.belrilix.app.appModule
import com.belrilix.app.data.backup.BackupCrypto
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.server.Server
import com.belrilix.app.domain.backup.BackupManager
import java.io.File
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The instance is resolved from the global Koin on every call, so after restartKoin this
     * returns the new instance rather than one a test held earlier.
     */
    private fun prefs(): AppPreferences = GlobalContext.get().get()

    /** A new Koin, so a new AppPreferences on the same store; [wipe] deletes the store first. */
    private fun restartKoin(wipe: Boolean = false): AppPreferences {
        // Koin is stopped before the wipe and the restart, so the next AppPreferences is built by
        // a fresh Koin over whatever the store holds now.
        stopKoin()
        // deleteRecursively removes the whole datastore directory under filesDir, which is why the
        // backup test can expect an empty server list right after the restart.
        if (wipe) File(context.filesDir, "datastore").deleteRecursively()
        startKoin { androidContext(context); modules(appModule) }
        return prefs()
    }

    /**
     * Gives the ids of the stored servers in list order, taken from the current snapshot.
     */
    private suspend fun AppPreferences.serverIds() = serversSnapshot.first().list.map { it.id }

    @Test
    fun serversAreAddedRenamedActivatedDeletedAndPersist() = runBlocking {
        val prefs = prefs()
        prefs.addServer(Server("a", "Дом", ClientConfig(serverAddress = "10.0.0.1")))
        // The padded name is expected to clash with the first server's name once it is trimmed,
        // which is why the next assertion reads "Дом 2".
        prefs.addServer(Server("b", " Дом "))
        // The first server becomes active; a repeated name gets a suffix.
        assertEquals(listOf("Дом", "Дом 2"), prefs.serversSnapshot.first().list.map { it.name })
        // clientConfigFlow follows the active server's ClientConfig, so the first server's address
        // shows here.
        assertEquals("10.0.0.1", prefs.clientConfigFlow.first().serverAddress)
        // addServer returns the id it stored. The empty name here is expected to be replaced, as
        // the check after the restart shows.
        assertEquals("c", prefs.addServer(Server("c", ""), activate = true))
        assertEquals("c", prefs.activeServerFlow.first()?.id)

        // updateServer returns true for a known id. Its lambda receives the current Server and
        // returns the replacement.
        assertTrue(prefs.updateServer("b") { it.copy(name = "Работа", client = ClientConfig(serverAddress = "10.0.0.2")) })
        prefs.setActiveServerId("b")
        assertEquals("Работа", prefs.activeServerFlow.first()?.name)
        assertEquals("10.0.0.2", prefs.clientConfigFlow.first().serverAddress)

        // b is active when it is deleted, so the active id is expected to fall back to a, as the
        // snapshot after the restart shows.
        prefs.deleteServer("b")
        // Reading the data back through a new instance shows the changes were written to the
        // store, not only held in memory.
        val again = restartKoin()
        val snapshot = again.serversSnapshot.first()
        assertEquals(listOf("a", "c"), snapshot.list.map { it.id })
        assertEquals("Без названия", snapshot.list[1].name)
        assertEquals("a", snapshot.activeId)
    }

    @Test
    fun settingsAreStoredAndPrivacyHoldsUnlessDeveloperMode() = runBlocking {
        val prefs = prefs()
        prefs.setThemeMode("dark")
        prefs.setNerdMode(true)
        prefs.setHotspotProxyEnabled(true)
        assertEquals("dark", prefs.themeModeFlow.first())
        assertTrue(prefs.nerdModeFlow.first() && prefs.hotspotProxyFlow.first())
        // An unknown theme name is expected to be stored as "system".
        prefs.setThemeMode("purple")
        assertEquals("system", prefs.themeModeFlow.first())

        // Without developer mode, turning privacy off has no effect.
        prefs.setPrivacyMode(false)
        assertTrue(prefs.privacyModeFlow.first())
        prefs.setDeveloperMode(true)
        prefs.setPrivacyMode(false)
        assertFalse(prefs.privacyModeFlow.first())
        // Leaving developer mode turns privacy back on, while the flag recording that developer
        // mode was revealed stays set.
        prefs.setDeveloperMode(false)
        assertTrue(prefs.privacyModeFlow.first())
        assertTrue(prefs.developerModeRevealedFlow.first())
    }

    @Test
    fun backupRestoresServersAndSettingsIntoAFreshStore() = runBlocking {
        val prefs = prefs()
        prefs.addServer(Server("a", "A"))
        prefs.addServer(Server("b", "B"), activate = true)
        prefs.setThemeMode("light")
        prefs.setSeasonalDecor(true)
        // The own client id is captured before export, so the test can check that restore carries
        // it over.
        val ownId = prefs.ownClientId()
        // export encrypts the backup with the given password and returns it as bytes.
        val bytes = GlobalContext.get().get<BackupManager>().export("пароль")

        // The wipe leaves no servers, as the next line checks, so everything seen after restore
        // came from the backup.
        val fresh = restartKoin(wipe = true)
        assertEquals(emptyList<String>(), fresh.serverIds())
        val manager = GlobalContext.get().get<BackupManager>()
        // decode checks the password and the format, and restore writes the result and returns a
        // count, here the two servers.
        assertEquals(2, manager.restore(manager.decode(bytes, "пароль")))
        assertEquals(listOf("a", "b"), fresh.serverIds())
        assertEquals("b", fresh.activeServerFlow.first()?.id)
        assertEquals("light", fresh.themeModeFlow.first())
        assertTrue(fresh.seasonalDecorFlow.first())
        assertEquals(ownId, fresh.ownClientId())
    }

    @Test
    fun wrongPasswordAndNotABackupFailDifferently() = runBlocking<Unit> {
        val manager = GlobalContext.get().get<BackupManager>()
        val bytes = manager.export("пароль")
        // assertThrows takes a plain lambda, so each suspend decode is wrapped in runBlocking. A
        // wrong password fails the AEAD tag check, while input that is not a backup fails with
        // IllegalArgumentException, so callers can tell the two cases apart.
        assertThrows(AEADBadTagException::class.java) { runBlocking { manager.decode(bytes, "другой") } }
        assertThrows(IllegalArgumentException::class.java) {
            // Plain, unencrypted JSON is rejected as not being a backup.
            runBlocking { manager.decode("{\"servers\":[]}".toByteArray(), "пароль") }
        }
        // Encrypted properly, but not backup text.
        val foreign = BackupCrypto.encrypt("[1, 2]".toByteArray(), "пароль")
        assertThrows(IllegalArgumentException::class.java) { runBlocking { manager.decode(foreign, "пароль") } }
    }

    @Test
    fun resetKeepsServersAndOwnClientId() = runBlocking {
        val prefs = prefs()
        prefs.addServer(Server("a", "A"))
        val ownId = prefs.ownClientId()
        prefs.setNerdMode(true)
        prefs.setThemeMode("dark")
        // The saved session should be cleared by the reset, which clientToken() checks below.
        prefs.saveClientSession("token", "login")

        // The reset is expected to clear the settings and the session but keep the servers and the
        // own client id.
        prefs.resetAppSettings()
        assertEquals(listOf("a"), prefs.serverIds())
        assertEquals(ownId, prefs.ownClientId())
        assertFalse(prefs.nerdModeFlow.first())
        assertEquals("system", prefs.themeModeFlow.first())
        assertNull(prefs.clientToken())
    }
}
