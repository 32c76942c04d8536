/*
 * Returns a DataStore edit lambda that writes enabled into SUPPRESS_UPDATE_PROMPT unchanged.
 */
package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun suppressUpdatePromptEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.SUPPRESS_UPDATE_PROMPT] = enabled
}
