/*
 * Clears both stored X-Turn cache entries inside a preferences edit.
 */
package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

import com.belrilix.app.data.AppPreferences.Companion.XTURN_CONFIGS_JSON
import com.belrilix.app.data.AppPreferences.Companion.XTURN_UPDATES_JSON

// Сбросить кеши X-Turn (конфигурации и обновления).
internal fun MutablePreferences.clearXTurnServiceCachesEdit() {
    // Removing a key that is absent leaves the preferences unchanged, so repeated calls add
    // nothing.
    remove(XTURN_CONFIGS_JSON)
    remove(XTURN_UPDATES_JSON)
}
