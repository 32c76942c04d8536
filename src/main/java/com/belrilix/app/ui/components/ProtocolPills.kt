package com.belrilix.app.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.belrilix.app.R
import com.belrilix.app.ui.theme.Spacing

/** Метки конфигурации: WireGuard или прокси и, если есть, обфускация. */
@Composable
fun ProtocolPills(isWg: Boolean, hasObfuscation: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        Pill(if (isWg) R.string.share_protocol_wg else R.string.share_protocol_proxy)
        if (hasObfuscation) Pill(R.string.share_chip_obf)
    }
}

/**
 * CircleShape fully rounds both ends, so short text inside the horizontal Spacing.md padding
 * becomes a capsule rather than a circle.
 */
@Composable
private fun Pill(@StringRes text: Int) {
    Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Text(
            stringResource(text),
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = Spacing.md, vertical = Spacing.xs),
        )
    }
}
