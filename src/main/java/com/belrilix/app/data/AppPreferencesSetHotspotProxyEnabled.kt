package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Enables or disables the hotspot proxy.
 */
internal fun MutablePreferences.setHotspotProxyEnabled(enabled: Boolean) {
    set(AppPreferences.HOTSPOT_PROXY, enabled)
}
