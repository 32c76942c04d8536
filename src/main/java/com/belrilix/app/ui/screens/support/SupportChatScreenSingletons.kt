/*
 * Holds the support chat screen's back, attach and close icons as top-level composable lambdas,
 * each created once and reused.
 */
package com.belrilix.app.ui.screens.support

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belrilix.app.R

internal val chatBackIcon: @Composable () -> Unit = @Composable {
    Icon(
        painter = painterResource(R.drawable.arrow_back_24px),
        contentDescription = stringResource(R.string.back),
    )
}

/**
 * The attach icon gets its description and its onSurfaceVariant tint from the current theme.
 */
internal val chatAttachIcon: @Composable () -> Unit = @Composable {
    AttachFileIcon(
        description = stringResource(R.string.support_attach),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The close icon's tint is fixed to Color.White, so unlike the attach icon it does not change with
 * the theme's color scheme.
 */
internal val chatCloseIcon: @Composable () -> Unit = @Composable {
    Icon(
        painter = painterResource(R.drawable.close_24px),
        contentDescription = stringResource(R.string.back),
        tint = Color.White,
    )
}
