/*
 * Shows a radio list of presets and applies the picked one through onSelect, with an optional
 * second confirmation step. Local state holds the picked preset, seeded from currentPreset, and a
 * confirming flag. While confirming is set and a preset is picked, only the warning dialog is
 * drawn and the function returns early. Apply goes to that warning step when the preset has
 * warning set or showProviderWarning is true, and calls onSelect directly otherwise. onSelect does
 * not reset confirming or hide the dialog; closing is left to the caller.
 */
package com.belrilix.app.ui.screens.clientsetup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.belrilix.app.R
import com.belrilix.app.data.config.PerformancePreset
import com.belrilix.app.ui.components.SettingsControlLabel

/** Picks a performance preset; a preset marked [PerformancePreset.warning] asks once more before it applies. */
@Composable
fun PerformancePresetDialog(
    presets: List<PerformancePreset>,
    currentPreset: PerformancePreset?,
    showProviderWarning: Boolean,
    onSelect: (PerformancePreset) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on currentPreset, so a new current preset from the caller discards any pick the user
    // has not yet applied.
    var picked by remember(currentPreset) { mutableStateOf(currentPreset) }
    // Not keyed, so the confirming flag survives a change of currentPreset.
    var confirming by remember { mutableStateOf(false) }
    // Copying into a local val lets the null check below smart-cast, and gives the click lambdas
    // the value from this composition.
    val chosen = picked
    // Both conditions are needed: with nothing picked the warning step would have nothing to pass
    // to onSelect, so the list is shown instead.
    if (confirming && chosen != null) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text(stringResource(R.string.performance_preset_warning_title)) },
            text = { Text(stringResource(R.string.performance_preset_warning_message)) },
            confirmButton = { TextButton(onClick = { onSelect(chosen) }) { Text(stringResource(R.string.performance_preset_warning_confirm)) } },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text(stringResource(R.string.cancel)) } },
        )
        // The early return keeps the warning dialog and the list dialog from being shown at the
        // same time.
        return
    }
    // The Apply button is disabled while nothing is picked, which is what the non-null assertion
    // in its click handler relies on.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.performance_preset_title)) },
        text = {
            Column {
                Text(stringResource(R.string.performance_preset_desc))
                presets.forEach { preset ->
                    Row(
                        Modifier.fillMaxWidth().clickable { picked = preset },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Selection compares ids rather than whole objects, so a currentPreset
                        // whose other fields differ from the list entry still marks that entry.
                        RadioButton(selected = preset.id == chosen?.id, onClick = { picked = preset })
                        // Developer presets show fixed resource strings instead of their own name
                        // and description.
                        if (preset.isDeveloper) {
                            SettingsControlLabel(
                                stringResource(R.string.performance_preset_developer),
                                stringResource(R.string.performance_preset_developer_desc),
                            )
                        } else {
                            // A blank description is passed as null rather than as an empty
                            // string.
                            SettingsControlLabel(preset.name, preset.description.ifBlank { null })
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = chosen != null,
                onClick = { if (chosen!!.warning || showProviderWarning) confirming = true else onSelect(chosen) },
            ) { Text(stringResource(R.string.performance_preset_apply)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.performance_preset_skip)) } },
    )
}
