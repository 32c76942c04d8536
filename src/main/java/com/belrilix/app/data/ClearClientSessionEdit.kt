package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

import com.belrilix.app.data.AppPreferences.Companion.CLIENT_JWT
import com.belrilix.app.data.AppPreferences.Companion.CLIENT_LOGIN

// Сбросить сессию клиента (JWT + логин), не трогая серверы.
internal fun MutablePreferences.clearClientSessionEdit() {
    // Server list and active server are left as they are.
    remove(CLIENT_JWT)
    remove(CLIENT_LOGIN)
}
