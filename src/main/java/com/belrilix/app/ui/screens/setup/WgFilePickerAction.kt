/*
 * run opens the Uri through the ContentResolver on Dispatchers.IO, then resumes on the caller's
 * dispatcher to update the view model.
 */
package com.belrilix.app.ui.screens.setup

import android.content.Context
import android.net.Uri
import com.belrilix.app.data.HapticUtil
import com.belrilix.app.viewmodel.server.ServerSetupViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Читает выбранный файл WireGuard-конфига в фоне и, если текст не пустой,
 * подставляет его в драфт конфигурации.
 */
internal class WgFilePickerAction(
    private val context: Context,
    private val viewModel: ServerSetupViewModel,
    private val uri: Uri,
) {
    suspend fun run() {
        val config = withContext(Dispatchers.IO) {
            // Exceptions while opening or reading, and a null stream, both end as null, so nothing
            // is applied.
            runCatching {
                context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            }.getOrNull()
        }
        if (!config.isNullOrBlank()) {
            HapticUtil.perform(context, HapticUtil.Pattern.CLICK)
            // Copies the current draft so only wgConfig changes and the other fields keep their
            // values.
            viewModel.setConfig(viewModel.uiState.value.config.copy(wgConfig = config))
        }
    }
}
