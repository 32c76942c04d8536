package com.belrilix.app.ui.screens.setup

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belrilix.app.R
import com.belrilix.app.viewmodel.server.ServerSetupViewModel

// Texts of the dialog that asks before aborting a running install.
internal val confirmButtonText: @Composable () -> Unit = { Text(stringResource(R.string.setup_abort_confirm)) }
internal val dismissButtonText: @Composable () -> Unit = { Text(stringResource(R.string.setup_abort_stay)) }
internal val abortDialogTitle: @Composable () -> Unit = { Text(stringResource(R.string.setup_abort_title)) }
internal val abortDialogText: @Composable () -> Unit = { Text(stringResource(R.string.setup_abort_text)) }

/** Reads a picked WireGuard config file into the config draft. */
internal suspend fun importWgConfig(context: Context, viewModel: ServerSetupViewModel, uri: Uri) =
    WgFilePickerAction(context, viewModel, uri).run()
