package com.belrilix.app.ui.screens.settings

import androidx.compose.foundation.ScrollState

/**
 * Scrolls the log pane to its end.
 */
internal suspend fun scrollLogToEnd(scroll: ScrollState) {
    // maxValue is read once here, so lines appended later need another call.
    scroll.scrollTo(scroll.maxValue)
}
