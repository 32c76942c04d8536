/*
 * Turns the stored preferences into a password-encrypted backup and back: export encodes the data
 * as text and encrypts its UTF-8 bytes, decode reverses both steps, and restore applies the
 * decoded data.
 */
package com.belrilix.app.domain.backup

import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.backup.BackupCrypto
import com.belrilix.app.data.backup.BackupData
import com.belrilix.app.data.backup.SettingsBackup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackupManager(
    private val prefs: AppPreferences,
) {
    /**
     * Encoding and encryption run on Dispatchers.Default, off the caller's thread.
     */
    suspend fun export(password: String): ByteArray = withContext(Dispatchers.Default) {
        BackupCrypto.encrypt(SettingsBackup.encode(prefs.exportData()).toByteArray(Charsets.UTF_8), password)
    }

    suspend fun decode(bytes: ByteArray, password: String): BackupData = withContext(Dispatchers.Default) {
        SettingsBackup.decode(BackupCrypto.decrypt(bytes, password).toString(Charsets.UTF_8))
    }

    /**
     * Runs on the caller's context and returns the Int from prefs.restoreBackup.
     */
    suspend fun restore(data: BackupData): Int = prefs.restoreBackup(data)
}
