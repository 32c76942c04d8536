/*
 * Two reusable Compose blocks for screens with nothing to show or with a failure: a centred
 * empty-state column and an inline error card. Both put the caller's modifier first and then add
 * their own padding or full width. Colours come from the current MaterialTheme colour scheme, so
 * both blocks follow light and dark themes without extra code.
 */
package com.belrilix.app.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belrilix.app.R
import com.belrilix.app.ui.theme.Spacing

/** Заглушка по центру: крупный значок, заголовок и, если задана, основная кнопка. */
@Composable
fun EmptyState(
    @DrawableRes icon: Int,
    title: String,
    modifier: Modifier = Modifier,
    illustrationDescription: String? = null,
    primaryActionLabel: String? = null,
    onPrimary: (() -> Unit)? = null,
) {
    // The caller's modifier comes first, so the xxl padding sits inside any size the caller sets.
    // spacedBy with CenterVertically puts lg gaps between children and centres the group when the
    // column is taller than its content.
    Column(
        modifier = modifier.padding(Spacing.xxl),
        verticalArrangement = Arrangement.spacedBy(Spacing.lg, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The drawable is tinted with the primary colour. With the default null description,
        // accessibility services treat it as decoration.
        Icon(
            painterResource(icon),
            contentDescription = illustrationDescription,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // The button appears only when both label and callback are given; either one alone shows
        // no button. Inside the check, onPrimary is smart-cast to non-null, so it can be passed
        // straight to onClick.
        if (primaryActionLabel != null && onPrimary != null) {
            Button(onClick = onPrimary) { Text(primaryActionLabel) }
        }
    }
}

/** Карточка с ошибкой на фоне errorContainer. */
@Composable
fun InlineErrorCard(text: String, modifier: Modifier = Modifier) {
    // fillMaxWidth is added after the caller's modifier, so the card spans the full width its
    // parent allows.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Row(
            modifier = Modifier.padding(Spacing.md),
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no description, so screen readers read only the message text.
            Icon(painterResource(R.drawable.error_24px), contentDescription = null)
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
