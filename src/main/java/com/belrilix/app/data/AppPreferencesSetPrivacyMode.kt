package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

/** Контролируемое принудительное включение только при обычном режиме. */
internal fun privacyModeEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    val developer = prefs[AppPreferences.DEVELOPER_MODE] ?: false
    prefs[AppPreferences.PRIVACY_MODE] = if (developer) enabled else true
}
