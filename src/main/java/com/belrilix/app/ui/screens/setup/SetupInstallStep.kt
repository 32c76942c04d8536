/*
 * Shows the install step of server setup from an InstallState. While running, it lists each task
 * with an icon and a state word. On failure, the error text comes with retry and back-to-config
 * buttons. Once done, a summary replaces the list, with buttons to save or share a backup. Saving
 * goes through the system create-document picker, and the chosen Uri is passed to onSaveBackup.
 */
package com.belrilix.app.ui.screens.setup

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belrilix.app.R
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.server.InstallState
import com.belrilix.app.viewmodel.server.SetupTask
import com.belrilix.app.viewmodel.server.TaskState

/** The install tasks and their states; after a failure retry or back, once done the summary. */
@Composable
internal fun SetupInstallStep(
    state: InstallState?,
    onSaveBackup: (Uri) -> Unit,
    onShareBackup: () -> Unit,
    onRetry: () -> Unit,
    onBackToConfig: () -> Unit,
) {
    // A null state draws nothing and registers no launcher.
    if (state == null) return
    // CreateDocument with "text/plain" asks the user where to create the file. A cancelled picker
    // returns null, which is ignored.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) {
        if (it != null) onSaveBackup(it)
    }
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
        if (state.done) {
            Text(stringResource(R.string.setup_done_hero), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.setup_done_active_hint))
            Text(stringResource(if (state.wgImported) R.string.setup_done_wg_imported else R.string.setup_done_wg_manual))
            Text(stringResource(R.string.setup_summary_name) + ": " + state.name)
            Text(stringResource(R.string.setup_summary_address) + ": " + state.address)
            Text(stringResource(R.string.setup_summary_mode) + ": " + stringResource(if (state.vpn) R.string.mode_vpn else R.string.mode_proxy))
            Text(stringResource(R.string.setup_summary_obf) + ": " + state.obfProfile)
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // The suggested file name is the server name plus ".txt"; for example "home"
                // becomes "home.txt".
                OutlinedButton(onClick = { saver.launch(state.name + ".txt") }) { Text(stringResource(R.string.save)) }
                OutlinedButton(onClick = onShareBackup) { Text(stringResource(R.string.share_result_share)) }
            }
            // Leaving the Column lambda here keeps the task list and error block off screen once
            // setup is done.
            return@Column
        }
        // Every task that appears in state.tasks needs an entry here, because getValue below
        // throws NoSuchElementException for a missing key.
        val labels = mapOf(
            SetupTask.Install to R.string.setup_task_install,
            SetupTask.Wireguard to R.string.setup_task_wireguard,
            SetupTask.Start to R.string.setup_task_start,
            SetupTask.Persist to R.string.setup_task_persist,
        )
        // Tasks are drawn in the iteration order of state.tasks, each destructured into the task
        // and its state.
        state.tasks.forEach { (task, taskState) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painterResource(
                        when (taskState) {
                            TaskState.Done -> R.drawable.check_circle_24px
                            TaskState.Failed -> R.drawable.error_24px
                            TaskState.Active -> R.drawable.radio_button_checked_24px
                            TaskState.Pending -> R.drawable.radio_button_unchecked_24px
                        },
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (taskState == TaskState.Failed) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(12.dp))
                // Each line joins the task label and its state word with a middle dot.
                Text(stringResource(labels.getValue(task)) + " · " + stringResource(
                    when (taskState) {
                        TaskState.Done -> R.string.setup_task_state_done
                        TaskState.Failed -> R.string.setup_task_state_failed
                        TaskState.Active -> R.string.setup_task_state_active
                        TaskState.Pending -> R.string.setup_task_state_pending
                    },
                ))
            }
        }
        // Retry and back appear only when the state holds an error; without one the list shows
        // progress alone.
        state.error?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error)
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                OutlinedButton(onClick = onRetry) { Text(stringResource(R.string.setup_retry)) }
                TextButton(onClick = onBackToConfig) { Text(stringResource(R.string.setup_back_to_config)) }
            }
        }
    }
}
