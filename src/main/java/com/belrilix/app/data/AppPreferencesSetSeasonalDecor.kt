/*
 * Returns a DataStore edit lambda that writes enabled into SEASONAL_DECOR.
 */
package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun seasonalDecorEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.SEASONAL_DECOR] = enabled
}
