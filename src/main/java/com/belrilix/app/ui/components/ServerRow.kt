/*
 * Renders one selectable server entry and the placeholder shown when no servers exist. ServerRow
 * derives every color from isActive, so one flag switches the container, text and icon styling
 * together. It attaches a haptic click and accessibility state to the whole row. The row lays out
 * a round leading icon, two single-line texts and optional trailing content. EmptyServersState
 * only supplies a fixed icon and string to EmptyState.
 */
package com.belrilix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.belrilix.app.R
import com.belrilix.app.data.HapticUtil
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.ui.util.hapticClickable

/**
 * Строка выбора сервера.
 *
 * – Неактивная: [inactiveContainer] surface + иконка surfaceContainerHighest.
 * – Активная:   secondaryContainer + иконка primary.
 * [trailingIconRes] и [trailing] отображаются в обоих состояниях.
 *
 * Описание строки для TalkBack включает суффикс активного статуса для активной строки —
 * объявляется статус, а не только факт нажатия.
 */
@Composable
fun ServerRow(
    name: String,
    subtitle: String,
    isActive: Boolean,
    shape: Shape,
    onClick: () -> Unit,
    inactiveContainer: Color = MaterialTheme.colorScheme.surfaceContainerLow,
    trailingIconRes: Int? = null,
    trailing: @Composable (() -> Unit)? = null,
) {
    // The badge string is read on every composition, even for inactive rows. This keeps the
    // stringResource call unconditional. For an active row named "Main", rowDesc becomes "Main, "
    // followed by the badge text.
    val activeBadge = stringResource(R.string.server_active_badge)
    val rowDesc = if (isActive) "$name, $activeBadge" else name

    // Each color below is chosen by the same isActive test, so an active row never mixes inactive
    // colors.
    val container = if (isActive)
        MaterialTheme.colorScheme.secondaryContainer
    else
        inactiveContainer
    val titleColor = if (isActive)
        MaterialTheme.colorScheme.onSecondaryContainer
    else
        MaterialTheme.colorScheme.onSurface
    // On an active row the subtitle keeps the title's hue at 80% opacity, which makes it read as
    // secondary. An inactive row uses the separate variant color instead.
    val subColor = if (isActive)
        MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.8f)
    else
        MaterialTheme.colorScheme.onSurfaceVariant
    val iconContainer = if (isActive)
        MaterialTheme.colorScheme.primary
    else
        MaterialTheme.colorScheme.surfaceContainerHighest
    val iconTint = if (isActive)
        MaterialTheme.colorScheme.onPrimary
    else
        MaterialTheme.colorScheme.onSurfaceVariant

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = container,
    ) {
        // The click and semantics modifiers come before padding, so the padded area also responds
        // to taps. The end padding shrinks from 16dp to 4dp only when a trailing slot is passed.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .hapticClickable(HapticUtil.Pattern.CLICK, onClick = onClick)
                .semantics {
                    // The selected flag lets accessibility services report the active state along
                    // with the spoken description.
                    this.selected = isActive
                    this.contentDescription = rowDesc
                }
                .padding(
                    start = 16.dp,
                    top = 12.dp,
                    end = if (trailing != null) 4.dp else 16.dp,
                    bottom = 12.dp,
                ),
            horizontalArrangement = Arrangement.spacedBy(Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 44dp circle holds a 22dp icon centered inside, leaving 11dp of colored ring on
            // each side.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(iconContainer, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative; the row's own contentDescription already names the
                // server.
                Icon(
                    painter = painterResource(R.drawable.database_24px),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = iconTint,
                )
            }
            // The weight claims only the width left after the icon and trailing items. Long names
            // and subtitles are therefore cut with an ellipsis instead of pushing the trailing
            // content off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = name,
                    color = titleColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = subtitle,
                    color = subColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The trailing icon reuses subColor, so it follows the active and inactive styling. It
            // is placed before the custom trailing content when both are given.
            if (trailingIconRes != null)
                Icon(painterResource(trailingIconRes), contentDescription = null, tint = subColor)
            trailing?.invoke()
        }
    }
}

/**
 * This wrapper fixes the icon and message text, so callers can only pass a modifier.
 */
@Composable
fun EmptyServersState(modifier: Modifier = Modifier) {
    EmptyState(
        icon = R.drawable.database_outlined_24px,
        title = stringResource(R.string.settings_empty_servers),
        modifier = modifier,
    )
}
