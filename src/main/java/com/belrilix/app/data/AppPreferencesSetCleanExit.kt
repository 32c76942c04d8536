package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Persists whether the last session ended cleanly.
 */
internal fun MutablePreferences.setCleanExit(clean: Boolean) {
    set(AppPreferences.CLEAN_EXIT, clean)
}
