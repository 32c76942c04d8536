/*
 * Stateless UI for the add-server screen; it holds no state of its own, and what pasting actually
 * does is left entirely to the caller through onPaste.
 */
package com.belrilix.app.ui.screens.addserver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.belrilix.app.R
import com.belrilix.app.data.HapticUtil
import com.belrilix.app.ui.theme.Spacing

/**
 * Pill-Surface с иконкой ссылки, однострочной подсказкой и кнопкой справа —
 * тап по кнопке даёт тактильный отклик и вызывает onPaste.
 */
@Composable
fun PasteLinkField(onPaste: () -> Unit) {
    // Read here during composition, because composition locals such as LocalContext cannot be read
    // inside the onClick lambda.
    val context = LocalContext.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        // The start padding is wider than the others, which leaves room before the icon while
        // keeping the button near the pill's right edge.
        Row(
            modifier = Modifier.padding(
                start = Spacing.xl, top = Spacing.sm, end = Spacing.sm, bottom = Spacing.sm,
            ),
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Null description marks the icon as decorative, since the hint text beside it carries
            // the meaning.
            Icon(
                painter = painterResource(R.drawable.link_24px),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Weight 1f gives the hint all leftover width, so a long translation is cut with an
            // ellipsis instead of squeezing the button.
            Text(
                text = stringResource(R.string.add_paste_hint),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Haptic feedback is played first, then onPaste runs.
            Button(onClick = {
                HapticUtil.perform(context, HapticUtil.Pattern.CLICK)
                onPaste()
            }) {
                Text(stringResource(R.string.add_paste_button))
            }
        }
    }
}
