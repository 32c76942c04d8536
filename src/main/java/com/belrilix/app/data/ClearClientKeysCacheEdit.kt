package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

import com.belrilix.app.data.AppPreferences.Companion.CLIENT_KEYS_JSON
import com.belrilix.app.data.AppPreferences.Companion.CLIENT_KEY_CONFIGS_JSON

// Сбросить сохранённый кеш ключей клиента и их конфигураций.
internal fun MutablePreferences.clearClientKeysCacheEdit() {
    // Keys and their configs are dropped together so neither outlives the other.
    remove(CLIENT_KEYS_JSON)
    remove(CLIENT_KEY_CONFIGS_JSON)
}
