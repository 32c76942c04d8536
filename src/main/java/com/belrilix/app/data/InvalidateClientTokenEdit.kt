/*
 * Clears the stored client JWT inside a preferences edit, leaving other client entries in place.
 */
package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

import com.belrilix.app.data.AppPreferences.Companion.CLIENT_JWT

internal fun MutablePreferences.invalidateClientTokenEdit() {
    // Снимается только JWT — CLIENT_LOGIN оставляем.
    remove(CLIENT_JWT)
}
