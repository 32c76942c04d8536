/*
 * Writes a byte array to a URI through the app's content resolver.
 */
package com.belrilix.app.viewmodel.settings

import android.net.Uri
import java.io.IOException

internal class BackupWriter(
    private val viewModel: SettingsViewModel,
    private val uri: Uri,
    private val bytes: ByteArray,
) {
    suspend operator fun invoke() {
        val stream = viewModel.appContext.contentResolver.openOutputStream(uri)
            ?: throw IOException("no output stream")
        // use closes the stream after writing, even when write throws.
        stream.use { it.write(bytes) }
    }
}
