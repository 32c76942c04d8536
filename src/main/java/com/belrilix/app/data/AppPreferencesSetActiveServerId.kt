package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets the active server.
 *
 * Pass `null` to clear the selection, which actually removes the key
 * instead of writing an empty string.
 */
internal fun MutablePreferences.setActiveServerId(id: String?) {
    // Removal leaves the key absent, exactly as if no server was ever chosen.
    if (id == null) {
        remove(AppPreferences.ACTIVE_SERVER_ID)
    } else {
        set(AppPreferences.ACTIVE_SERVER_ID, id)
    }
}
