package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Records that the one-time battery-exemption dialog has been shown.
 */
internal fun MutablePreferences.setBatteryPromptShown() {
    set(AppPreferences.BATTERY_PROMPT_SHOWN, true)
}
