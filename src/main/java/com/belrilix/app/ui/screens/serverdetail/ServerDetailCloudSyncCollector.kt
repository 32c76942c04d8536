/*
 * Turns each cloud sync event into a snackbar: success shows a localized string resource, and an
 * error shows the event's own message.
 */
package com.belrilix.app.ui.screens.serverdetail

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.belrilix.app.R
import com.belrilix.app.viewmodel.settings.CloudSyncEvent

import kotlinx.coroutines.flow.FlowCollector

internal class ServerDetailCloudSyncCollector(private val context: Context, private val snackbarHostState: SnackbarHostState) :
    FlowCollector<CloudSyncEvent> {
    override suspend fun emit(value: CloudSyncEvent) {
        val msg = when (value) {
            is CloudSyncEvent.Success -> context.getString(R.string.cloud_config_sync_ok)
            is CloudSyncEvent.Error -> value.message
        }
        // showSnackbar suspends until this snackbar is dismissed, so the next event waits.
        snackbarHostState.showSnackbar(msg)
    }
}
