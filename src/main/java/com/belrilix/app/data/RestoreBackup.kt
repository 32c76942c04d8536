/*
 * Replaces all stored preferences with the contents of a backup. It wipes the snapshot, writes the
 * server list and a valid active server id, then copies the backed-up flags one by one.
 */
package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.belrilix.app.data.AppPreferences.Companion.ACTIVE_SERVER_ID
import com.belrilix.app.data.AppPreferences.Companion.DYNAMIC_THEME
import com.belrilix.app.data.AppPreferences.Companion.HOTSPOT_PROXY
import com.belrilix.app.data.AppPreferences.Companion.NERD_MODE
import com.belrilix.app.data.AppPreferences.Companion.OWN_CLIENT_ID
import com.belrilix.app.data.AppPreferences.Companion.PRIVACY_MODE
import com.belrilix.app.data.AppPreferences.Companion.RESTART_SERVER_ON_SWITCH
import com.belrilix.app.data.AppPreferences.Companion.SEASONAL_DECOR
import com.belrilix.app.data.AppPreferences.Companion.SERVERS_JSON
import com.belrilix.app.data.AppPreferences.Companion.SUPPRESS_TG_PROMPT
import com.belrilix.app.data.AppPreferences.Companion.SUPPRESS_UPDATE_PROMPT
import com.belrilix.app.data.AppPreferences.Companion.THEME_MODE
import com.belrilix.app.data.backup.BackupData
import com.belrilix.app.data.config.ThemeMode
import com.belrilix.app.data.server.ServerJson

internal suspend fun restoreBackup(prefs: MutablePreferences, data: BackupData) {
    // Clearing first means every key not written below, such as developer mode and client
    // credentials, ends up absent rather than keeping its value from before the restore.
    prefs.clear()
    prefs[SERVERS_JSON] = ServerJson.encodeList(data.servers)
    // Keep the saved active id only if that server exists; otherwise use the first server.
    val restoredActive = data.activeId?.takeIf { id -> data.servers.any { it.id == id } }
        ?: data.servers.firstOrNull()?.id
    // With an empty server list restoredActive is null, so ACTIVE_SERVER_ID stays absent after the
    // clear. For example, servers [a, b] with activeId c restores a.
    if (restoredActive != null) prefs[ACTIVE_SERVER_ID] = restoredActive
    prefs[OWN_CLIENT_ID] = data.ownClientId
    prefs[DYNAMIC_THEME] = data.dynamicTheme
    // The theme string goes through ThemeMode.normalize instead of being stored verbatim.
    prefs[THEME_MODE] = ThemeMode.normalize(data.themeMode)
    prefs[NERD_MODE] = data.nerdMode
    prefs[PRIVACY_MODE] = data.privacyMode
    prefs[SEASONAL_DECOR] = data.seasonalDecor
    prefs[RESTART_SERVER_ON_SWITCH] = data.restartServerOnSwitch
    prefs[HOTSPOT_PROXY] = data.hotspotProxy
    prefs[SUPPRESS_UPDATE_PROMPT] = data.suppressUpdatePrompt
    prefs[SUPPRESS_TG_PROMPT] = data.suppressTgPrompt
}
