/*
 * Returns a DataStore edit lambda that writes enabled into SUPPRESS_TG_PROMPT.
 */
package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun suppressTgPromptEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.SUPPRESS_TG_PROMPT] = enabled
}
