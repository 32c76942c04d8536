package com.belrilix.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.belrilix.app.R
import com.belrilix.app.ui.theme.LocalReducedMotion

/**
 * Extended FAB that applies pending changes, shown and hidden with a scale + fade
 * (no animation when reduced motion is on).
 *
 * Screens reserve bottom room for it in their scroll content with [fabClearance].
 *
 * When [blockedReason] is non-null the button still renders but reads as
 * disabled: it exposes [blockedReason] as its state description and ignores taps.
 */
@Composable
fun ApplyFab(
    visible: Boolean,
    blockedReason: String? = null,
    onApply: () -> Unit,
) {
    val reducedMotion = LocalReducedMotion.current
    // Any non-null reason blocks; only null leaves the button active.
    val blocked = blockedReason != null
    val fabContainer = if (blocked) MaterialTheme.colorScheme.surfaceContainerHighest
    else FloatingActionButtonDefaults.containerColor
    // 38% onSurface follows Material's disabled-content opacity and, with the flat surface
    // container, makes the button read as inactive.
    val fabContent = if (blocked) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
    else contentColorFor(fabContainer)
    // Showing uses the default specs and hiding the faster ones, so the FAB leaves quicker than it
    // arrives; with reduced motion it appears and disappears at once.
    AnimatedVisibility(
        visible = visible,
        enter = if (reducedMotion) EnterTransition.None else scaleIn(
            animationSpec = MaterialTheme.motionScheme.defaultSpatialSpec()
        ) + fadeIn(animationSpec = MaterialTheme.motionScheme.defaultEffectsSpec()),
        exit = if (reducedMotion) ExitTransition.None else scaleOut(
            animationSpec = MaterialTheme.motionScheme.fastSpatialSpec()
        ) + fadeOut(animationSpec = MaterialTheme.motionScheme.fastEffectsSpec()),
    ) {
        // Muted blocked state: elevation drops so it doesn't read as primary,
        // and the state description below carries the reason.
        val fabElevation = if (blocked) FloatingActionButtonDefaults.elevation(
            defaultElevation = 0.dp, pressedElevation = 0.dp,
            hoveredElevation = 0.dp, focusedElevation = 0.dp,
        ) else FloatingActionButtonDefaults.elevation()
        // Taps become no-ops instead of the click handler being dropped, so the button keeps its
        // click semantics and can still be focused to announce the reason. The stateDescription is
        // attached only when a reason exists.
        ExtendedFloatingActionButton(
            onClick = { if (!blocked) onApply() },
            containerColor = fabContainer,
            contentColor = fabContent,
            elevation = fabElevation,
            modifier = blockedReason?.let { reason ->
                Modifier.semantics { stateDescription = reason }
            } ?: Modifier,
            icon = { Icon(painterResource(R.drawable.check_circle_24px), contentDescription = null) },
            text = { Text(stringResource(R.string.server_apply)) },
        )
    }
}

/** Bottom space screens reserve in scroll content while [ApplyFab] is shown. */
val fabClearance = 88.dp
