package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

/** Stamps when the cloud config was last synced. */
internal fun MutablePreferences.setCloudConfigLastSyncAt(epochMs: Long) {
    set(AppPreferences.CLOUD_CONFIG_LAST_SYNC_AT, epochMs)
}
