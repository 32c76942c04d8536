/*
 * Shows a bottom sheet for split tunnel settings: it loads the apps that have a launcher entry off
 * the main thread, reads the caller's package string into a list of chosen packages, and on each
 * toggle sends a rebuilt comma-separated string back through onAppsChange. The sheet keeps only
 * the search query as its own state. Mode and apps always come from the caller, so a tap shows up
 * only after the caller passes the new value back in.
 */
package com.belrilix.app.ui.screens.splittunnel

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.belrilix.app.R
import com.belrilix.app.data.AppChoice
import com.belrilix.app.ui.components.AppIcon
import com.belrilix.app.ui.components.SettingsControlLabel
import com.belrilix.app.ui.theme.Spacing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Split tunnelling sheet: mode (include/exclude) and the installed apps it applies to. [apps] is
 * the comma-separated package list of ClientConfig.splitTunnelApps; while [busy] nothing changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SplitTunnelModal(
    mode: String,
    apps: String,
    busy: Boolean,
    onModeChange: (String) -> Unit,
    onAppsChange: (String) -> Unit,
    onDismiss: () -> Unit,
    containerColor: Color,
) {
    val context = LocalContext.current
    // produceState starts from an empty list, so the empty-state text shows until the package
    // query returns; the work runs on the IO dispatcher because querying and loading labels can be
    // slow.
    val installed by produceState(emptyList<AppChoice>()) {
        value = withContext(Dispatchers.IO) {
            val pm = context.packageManager
            // Only activities matching MAIN plus LAUNCHER are listed. This app's own package is
            // dropped, distinctBy keeps the first entry for an app with several launcher
            // activities, and the sort ignores case, so "Zoom" and "apple" come out as apple,
            // Zoom.
            pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .map { AppChoice(it.loadLabel(pm).toString(), it.activityInfo.packageName) }
                .filter { it.packageName != context.packageName }
                .distinctBy { it.packageName }
                .sortedBy { it.label.lowercase() }
        }
    }
    // Commas, spaces and newlines all count as separators, and blank pieces from doubled
    // separators are dropped; for example "a, b\n" gives [a, b].
    val chosen = apps.split(',', ' ', '\n').filter { it.isNotBlank() }
    var query by remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = containerColor) {
        LazyColumn(Modifier.padding(horizontal = Spacing.lg)) {
            item {
                SettingsControlLabel(
                    stringResource(R.string.split_tunnel_mode_label),
                    if (busy) stringResource(R.string.split_tunnel_locked) else null,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
                    // These literal values are both what onModeChange receives and what mode is
                    // compared against; a mode equal to neither leaves both chips unselected.
                    listOf("include" to R.string.split_tunnel_mode_include, "exclude" to R.string.split_tunnel_mode_exclude)
                        .forEach { (value, label) ->
                            FilterChip(
                                selected = mode == value,
                                onClick = { onModeChange(value) },
                                label = { Text(stringResource(label)) },
                                enabled = !busy,
                            )
                        }
                }
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text(stringResource(R.string.split_tunnel_search)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The filter runs again on every recomposition and matches the label
            // case-insensitively; a blank query shows every installed app.
            val shown = installed.filter { query.isBlank() || it.label.contains(query, ignoreCase = true) }
            // This also shows while the app list is still loading, because installed is empty
            // then.
            if (shown.isEmpty()) item { Text(stringResource(R.string.split_tunnel_empty), Modifier.padding(Spacing.lg)) }
            // Package names are unique here thanks to distinctBy, so they can serve as stable item
            // keys.
            items(shown, key = { it.packageName }) { app ->
                val picked = app.packageName in chosen
                // The list is rebuilt from chosen, so packages in apps that are not installed are
                // kept. For example, with chosen [a, b], tapping b sends "a" and tapping c sends
                // "a,b,c".
                val toggle = {
                    onAppsChange((if (picked) chosen - app.packageName else chosen + app.packageName).joinToString(","))
                }
                Row(
                    Modifier.fillMaxWidth().clickable(enabled = !busy, onClick = toggle).padding(vertical = Spacing.sm),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppIcon(app.packageName)
                    Text(app.label, Modifier.weight(1f))
                    // The checkbox and the row call the same toggle, and both are disabled while
                    // busy.
                    Checkbox(checked = picked, onCheckedChange = { toggle() }, enabled = !busy)
                }
            }
        }
    }
}
