package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Master switch for developer mode. Turning it ON also latches
 * DEVELOPER_MODE_REVEALED.
 *
 * Turning it OFF removes the DEVELOPER_MODE key and forces PRIVACY_MODE on.
 */
internal fun MutablePreferences.setDeveloperMode(enabled: Boolean) {
    set(AppPreferences.DEVELOPER_MODE, enabled)
    // Never cleared here; disabling keeps it.
    if (enabled) set(AppPreferences.DEVELOPER_MODE_REVEALED, true)
    if (!enabled) {
        // Overrides the false just set; OFF leaves the key absent, not false.
        remove(AppPreferences.DEVELOPER_MODE)
        set(AppPreferences.PRIVACY_MODE, true)
    }
}
