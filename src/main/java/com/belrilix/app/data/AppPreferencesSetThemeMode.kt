/*
 * Returns a DataStore edit lambda that stores the result of ThemeMode.normalize(mode) under
 * THEME_MODE, never the raw string.
 */
package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

import com.belrilix.app.data.config.ThemeMode

internal fun themeModeEdit(mode: String): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.THEME_MODE] = ThemeMode.normalize(mode)
}
