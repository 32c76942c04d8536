/*
 * Stores the snapshot's JSON form under CLIENT_KEYS_JSON, replacing any earlier value and leaving
 * other keys untouched.
 */
package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.belrilix.app.data.AppPreferences.Companion.CLIENT_KEYS_JSON
import com.belrilix.app.data.client.ClientKeysSnapshot

internal suspend fun saveClientKeys(prefs: MutablePreferences, snapshot: ClientKeysSnapshot) {
    prefs[CLIENT_KEYS_JSON] = snapshot.toJson()
}
