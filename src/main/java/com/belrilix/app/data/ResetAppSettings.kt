/*
 * Puts the listed settings back to their defaults by deleting their keys from a mutable
 * preferences snapshot, so later reads fall back to the readers' own defaults. It covers
 * appearance, developer and privacy flags, one-time prompt markers, connection options, client
 * credentials and stored JSON configs.
 */
package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.belrilix.app.data.AppPreferences.Companion.AUTO_CONNECT
import com.belrilix.app.data.AppPreferences.Companion.BATTERY_PROMPT_SHOWN
import com.belrilix.app.data.AppPreferences.Companion.CLIENT_JWT
import com.belrilix.app.data.AppPreferences.Companion.CLIENT_KEYS_JSON
import com.belrilix.app.data.AppPreferences.Companion.CLIENT_KEY_CONFIGS_JSON
import com.belrilix.app.data.AppPreferences.Companion.CLIENT_LOGIN
import com.belrilix.app.data.AppPreferences.Companion.CLOUD_CONFIG_JSON
import com.belrilix.app.data.AppPreferences.Companion.DEVELOPER_MODE
import com.belrilix.app.data.AppPreferences.Companion.DEVELOPER_MODE_REVEALED
import com.belrilix.app.data.AppPreferences.Companion.DYNAMIC_THEME
import com.belrilix.app.data.AppPreferences.Companion.HOTSPOT_PROXY
import com.belrilix.app.data.AppPreferences.Companion.NERD_MODE
import com.belrilix.app.data.AppPreferences.Companion.PERFORMANCE_PRESET_PROMPT_SHOWN
import com.belrilix.app.data.AppPreferences.Companion.PRIVACY_MODE
import com.belrilix.app.data.AppPreferences.Companion.RESTART_SERVER_ON_SWITCH
import com.belrilix.app.data.AppPreferences.Companion.SEASONAL_DECOR
import com.belrilix.app.data.AppPreferences.Companion.SUPPRESS_TG_PROMPT
import com.belrilix.app.data.AppPreferences.Companion.SUPPRESS_UPDATE_PROMPT
import com.belrilix.app.data.AppPreferences.Companion.TG_SUBSCRIBE_SHOWN
import com.belrilix.app.data.AppPreferences.Companion.THEME_MODE
import com.belrilix.app.data.AppPreferences.Companion.XTURN_CONFIGS_JSON
import com.belrilix.app.data.AppPreferences.Companion.XTURN_UPDATES_JSON

/**
 * Removes 22 keys. Removing a key that is already absent leaves the snapshot unchanged, so running
 * this twice does no harm. Server list, active server id and own client id are not removed, so
 * configured servers survive a reset.
 */
internal suspend fun resetAppSettings(prefs: MutablePreferences) {
    prefs.remove(DYNAMIC_THEME)
    prefs.remove(THEME_MODE)
    prefs.remove(NERD_MODE)
    prefs.remove(DEVELOPER_MODE_REVEALED)
    // Developer mode and privacy mode are both cleared here, and combinePrivacyMode only honours a
    // stored privacy value while developer mode is on.
    prefs.remove(DEVELOPER_MODE)
    prefs.remove(PRIVACY_MODE)
    prefs.remove(SEASONAL_DECOR)
    prefs.remove(TG_SUBSCRIBE_SHOWN)
    prefs.remove(PERFORMANCE_PRESET_PROMPT_SHOWN)
    prefs.remove(SUPPRESS_UPDATE_PROMPT)
    prefs.remove(SUPPRESS_TG_PROMPT)
    prefs.remove(BATTERY_PROMPT_SHOWN)
    prefs.remove(RESTART_SERVER_ON_SWITCH)
    prefs.remove(HOTSPOT_PROXY)
    prefs.remove(AUTO_CONNECT)
    // Client login, token and key data are wiped as well, so any session held in these keys is
    // gone after a reset.
    prefs.remove(CLIENT_JWT)
    prefs.remove(CLIENT_LOGIN)
    prefs.remove(CLIENT_KEYS_JSON)
    prefs.remove(CLIENT_KEY_CONFIGS_JSON)
    prefs.remove(XTURN_CONFIGS_JSON)
    prefs.remove(XTURN_UPDATES_JSON)
    prefs.remove(CLOUD_CONFIG_JSON)
}
