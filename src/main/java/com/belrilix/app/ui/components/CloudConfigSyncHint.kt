/*
 * Shows centered text with the expected time of the next cloud config sync, derived from the last
 * sync and the settings sync period, and recomputed every 30 seconds.
 */
package com.belrilix.app.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.belrilix.app.R
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

@Composable
fun CloudConfigSyncHint(
    lastSyncAt: Long,
    modifier: Modifier = Modifier
) {
    // Held in state, so each tick's write recomposes and recomputes the label.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Refresh the clock periodically so the shown time stays current.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000L)
            now = System.currentTimeMillis()
        }
    }

    val intervalMs = SettingsViewModel.CLOUD_SYNC_PERIOD_MS
    // With no recorded sync (zero or less), the next sync shows as one period from now.
    val anchor = if (lastSyncAt > 0L) lastSyncAt else now
    // Clamped so a last-sync time in the future yields one period after it.
    val elapsed = (now - anchor).coerceAtLeast(0L)
    // Next sync is the first interval boundary after the last sync that lies in the future.
    val periods = if (lastSyncAt > 0L) 1L + elapsed / intervalMs else 1L
    val nextAt = anchor + periods * intervalMs
    // Uses the device's default time zone.
    val nextLabel = Instant.ofEpochMilli(nextAt)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm"))

    Text(
        text = stringResource(R.string.cloud_config_next_sync, nextLabel),
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall
    )
}
