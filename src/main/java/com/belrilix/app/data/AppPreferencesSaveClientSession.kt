package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Persists the client session: the issued [token] and the [login] it
 * belongs to. The login is stored trimmed.
 */
internal fun MutablePreferences.saveClientSession(token: String, login: String) {
    set(AppPreferences.CLIENT_JWT, token)
    set(AppPreferences.CLIENT_LOGIN, login.trim())
}
