package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

import com.belrilix.app.data.AppPreferences.Companion.PERFORMANCE_PRESET_PROMPT_SHOWN

// Предложение пресета производительности уже показано — больше не предлагать.
internal fun MutablePreferences.markPerformancePresetPromptShownEdit() {
    // One-way flag: nothing here ever sets it back to false.
    this[PERFORMANCE_PRESET_PROMPT_SHOWN] = true
}
