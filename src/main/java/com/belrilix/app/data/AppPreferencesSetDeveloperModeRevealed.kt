package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets whether developer mode has been revealed on this install.
 */
internal fun MutablePreferences.setDeveloperModeRevealed(enabled: Boolean) {
    set(AppPreferences.DEVELOPER_MODE_REVEALED, enabled)
}
