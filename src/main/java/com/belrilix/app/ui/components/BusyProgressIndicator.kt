/*
 * Chooses a progress bar from the reduced-motion flag in LocalReducedMotion: the wavy indicator
 * normally, the plain linear one when motion is reduced. Two overloads share this switch, and both
 * stretch to full width on top of the caller's modifier.
 */
package com.belrilix.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.belrilix.app.ui.theme.LocalReducedMotion

/**
 * Progress indicator for in-flight operations: wavy by default, a straight
 * linear indicator when reduced motion is on.
 */
@Composable
fun BusyProgressIndicator(modifier: Modifier = Modifier) {
    val reducedMotion = LocalReducedMotion.current
    if (reducedMotion) {
        LinearProgressIndicator(modifier = modifier.fillMaxWidth())
    } else {
        LinearWavyProgressIndicator(modifier = modifier.fillMaxWidth())
    }
}

/**
 * Determinate variant: it fills according to the value that progress returns.
 */
@Composable
fun BusyProgressIndicator(
    progress: () -> Float,
    modifier: Modifier = Modifier,
) {
    val reducedMotion = LocalReducedMotion.current
    if (reducedMotion) {
        // The progress lambda is passed on as is and is not read here.
        LinearProgressIndicator(progress = progress, modifier = modifier.fillMaxWidth())
    } else {
        LinearWavyProgressIndicator(progress = progress, modifier = modifier.fillMaxWidth())
    }
}
