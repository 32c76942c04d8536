package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

import com.belrilix.app.data.AppPreferences.Companion.TG_PROMPT_LAST_AT
import com.belrilix.app.data.AppPreferences.Companion.TG_SUBSCRIBE_SHOWN

// Карточка Telegram закрыта — запоминаем время закрытия и факт показа.
internal fun MutablePreferences.markTgPromptDismissedEdit() {
    // Wall-clock epoch milliseconds, written together with the shown flag.
    this[TG_PROMPT_LAST_AT] = System.currentTimeMillis()
    this[TG_SUBSCRIBE_SHOWN] = true
}
