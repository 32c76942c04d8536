/*
 * Returns a DataStore edit lambda that writes desired into PROXY_DESIRED.
 */
package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun proxyDesiredEdit(desired: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.PROXY_DESIRED] = desired
}
