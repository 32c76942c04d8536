package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Toggles nerd mode.
 */
internal fun MutablePreferences.setNerdMode(enabled: Boolean) {
    set(AppPreferences.NERD_MODE, enabled)
}
