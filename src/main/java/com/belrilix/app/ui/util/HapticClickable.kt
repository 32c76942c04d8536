/*
 * Adds a click modifier that plays a HapticUtil pattern before calling the caller's handler.
 * composed lets it read the Context at the point where the modifier is used.
 */
package com.belrilix.app.ui.util

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalContext
import com.belrilix.app.data.HapticUtil

/** clickable, который перед [onClick] даёт тактильный отклик [pattern]. */
fun Modifier.hapticClickable(pattern: HapticUtil.Pattern, onClick: () -> Unit): Modifier = composed {
    val context = LocalContext.current
    clickable {
        HapticUtil.perform(context, pattern)
        onClick()
    }
}
