package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Persists whether the app should auto-connect to the active server.
 */
internal fun MutablePreferences.setAutoConnect(enabled: Boolean) {
    set(AppPreferences.AUTO_CONNECT, enabled)
}
