/*
 * Draws a package's icon at 40 dp, taken from AppIconCache at once when cached or loaded in the
 * background otherwise, with a same-sized spacer shown meanwhile or on failure.
 */
package com.belrilix.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun AppIcon(packageName: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on packageName, so the state restarts for each package; starting from the cached
    // bitmap shows a cache hit with no blank frame.
    val icon by produceState(AppIconCache.cached(packageName), packageName) {
        // If load returns null, the spacer stays.
        if (value == null) value = AppIconCache.load(context, packageName)
    }
    if (icon != null) {
        Image(
            bitmap = icon!!,
            contentDescription = null,
            modifier = modifier.size(40.dp),
            contentScale = ContentScale.Fit,
        )
    } else {
        Spacer(modifier.size(40.dp))
    }
}
