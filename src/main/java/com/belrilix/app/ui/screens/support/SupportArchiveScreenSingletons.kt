/*
 * Supplies the support archive screen's composable slot contents: a back-arrow icon, the title
 * text and the empty-state block. Each is a top-level val, so its lambda is created once and the
 * same instance is handed to every caller. All text and images come from app resources, so they
 * follow the device locale.
 */
package com.belrilix.app.ui.screens.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.belrilix.app.R
import com.belrilix.app.ui.theme.Spacing

/**
 * The back arrow has a content description so screen readers can announce the navigation action.
 */
internal val archiveBackIcon: @Composable () -> Unit = @Composable {
    Icon(
        painter = painterResource(R.drawable.arrow_back_24px),
        contentDescription = stringResource(R.string.back),
    )
}

internal val archiveTitle: @Composable () -> Unit = @Composable { Text(stringResource(R.string.support_archive_title)) }

/**
 * The empty state stacks a 48dp primary-tinted icon above the message, centred horizontally, with
 * Spacing.sm between them and Spacing.xl padding around.
 */
internal val archiveEmptyContent: @Composable () -> Unit = @Composable {
    Column(
        modifier = Modifier.padding(Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it and read only the message text below.
        Icon(
            painter = painterResource(R.drawable.archive_24px),
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            stringResource(R.string.support_archive_empty),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
