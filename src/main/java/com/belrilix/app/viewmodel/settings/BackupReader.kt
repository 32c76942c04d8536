/*
 * Reads every byte behind a URI through the app's content resolver.
 */
package com.belrilix.app.viewmodel.settings

import android.net.Uri
import java.io.IOException

internal class BackupReader(
    private val viewModel: SettingsViewModel,
    private val uri: Uri,
) {
    suspend operator fun invoke(): ByteArray {
        // A null stream from the resolver becomes an IOException rather than empty bytes.
        val stream = viewModel.appContext.contentResolver.openInputStream(uri)
            ?: throw IOException("no input stream")
        return stream.use { it.readBytes() }
    }
}
