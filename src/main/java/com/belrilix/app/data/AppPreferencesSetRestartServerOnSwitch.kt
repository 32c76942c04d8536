/*
 * Returns a DataStore edit lambda that writes enabled into RESTART_SERVER_ON_SWITCH.
 */
package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun restartServerOnSwitchEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = {
    it[AppPreferences.RESTART_SERVER_ON_SWITCH] = enabled
}
