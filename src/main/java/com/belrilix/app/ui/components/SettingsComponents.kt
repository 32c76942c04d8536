/*
 * Provides the building blocks of the settings pages: cards and grouped items as containers, rows
 * for switches, sliders and navigation entries, and small labels, dividers and icons. Rows share
 * horizontal Spacing.lg and vertical Spacing.md padding, so they line up inside SettingsCard or
 * SettingsGroupItem. Disabled rows dim to 0.38 alpha. Callers hold the state and receive changes
 * through callbacks. The one exception is the slider, which remembers the last whole value it
 * crossed in order to pace onTick.
 */
package com.belrilix.app.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.belrilix.app.R
import com.belrilix.app.ui.theme.Spacing
import kotlin.math.roundToInt

/** Наибольшая ширина колонки настроек; на широких экранах колонка центрируется. */
val settingsContentMaxWidth = 640.dp

/** Мелкий заголовок над карточкой настроек. */
@Composable
fun SectionLabel(text: String) {
    // The start padding of Spacing.lg matches the rows' horizontal padding, so the heading lines
    // up with row content below it.
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = Spacing.lg, top = Spacing.sm, bottom = Spacing.xs),
    )
}

/** Карточка настроек: строки идут столбцом, между ними — [SettingsRowDivider]. */
@Composable
fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    // The content lambda runs inside a plain Column, so callers must place SettingsRowDivider
    // between rows themselves.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(content = content)
    }
}

/** Ячейка карточки: подпись и элемент управления с общими отступами. */
@Composable
fun SettingsFieldSlot(
    spacedBy: Dp = Spacing.xs,
    content: @Composable ColumnScope.() -> Unit,
) {
    // spacedBy defaults to Spacing.xs, which sets the gap between a label and its control.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.md),
        verticalArrangement = Arrangement.spacedBy(spacedBy),
        content = content,
    )
}

/**
 * The divider is inset by Spacing.lg on both sides, so the line starts and ends where row content
 * does instead of touching the card edges.
 */
@Composable
fun SettingsRowDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = Spacing.lg),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/** Название элемента управления и необязательное пояснение под ним. */
@Composable
fun SettingsControlLabel(label: String, description: String? = null) {
    Column {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        // With no description only the bodyLarge title is drawn, so the row is shorter.
        if (description != null) {
            Text(
                description,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Строка с переключателем; нажатие на любую часть строки переключает его. */
@Composable
fun SettingsSwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    description: String? = null,
    @DrawableRes iconRes: Int? = null,
    enabled: Boolean = true,
) {
    // toggleable comes before padding, so the whole padded row is the touch target. The alpha only
    // dims drawing, and it is enabled that blocks input.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = Spacing.lg, vertical = Spacing.md)
            .alpha(if (enabled) 1f else 0.38f),
        horizontalArrangement = Arrangement.spacedBy(Spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (iconRes != null) {
            Icon(painterResource(iconRes), contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Box(Modifier.weight(1f)) { SettingsControlLabel(title, description) }
        // With onCheckedChange set to null the Switch only displays state, so a tap is handled
        // once by the row's toggleable rather than twice.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/** Слайдер с подписью; [onTick] срабатывает один раз на каждое пройденное целое значение. */
@Composable
fun SettingsSliderRow(
    title: String,
    hint: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int = 0,
    enabled: Boolean = true,
    onTick: () -> Unit,
) {
    // Seeded once from the first value and changed only by drags, so a value set from outside
    // does not reset it. Example: dragging from 3.4 to 3.6 rounds 3 to 4 and fires onTick once.
    var lastInt by remember { mutableIntStateOf(value.roundToInt()) }
    // The hint is passed as the description, so it always appears under the title, above the
    // slider.
    SettingsControlLabel(title, hint)
    // onTick runs before onValueChange, and onValueChange always gets the raw unrounded float.
    Slider(
        value = value,
        onValueChange = { v ->
            val whole = v.roundToInt()
            if (whole != lastInt) { onTick(); lastInt = whole }
            onValueChange(v)
        },
        valueRange = valueRange,
        steps = steps,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Столбец пунктов [SettingsGroupItem] с узкими зазорами. */
@Composable
fun SettingsGroup(content: @Composable ColumnScope.() -> Unit) {
    // The 2.dp spacing leaves a narrow gap between items in place of a divider line.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), content = content)
}

/** Пункт группы: внешние углы первого и последнего пункта скруглены сильнее внутренних. */
@Composable
fun SettingsGroupItem(index: Int, count: Int, content: @Composable () -> Unit) {
    val outer = 20.dp
    val inner = 4.dp
    // With count 3, item 0 gets 20.dp top and 4.dp bottom, item 1 gets 4.dp on both, and item 2
    // gets 4.dp top and 20.dp bottom. With count 1 both ends are 20.dp. A count that does not
    // match the real number of items leaves the last item with inner corners.
    val top = if (index == 0) outer else inner
    val bottom = if (index == count - 1) outer else inner
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = top, topEnd = top, bottomStart = bottom, bottomEnd = bottom),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        content = content,
    )
}

/** Строка-переход: значок, заголовок с подзаголовком и значок справа. */
@Composable
fun SettingsEntryRow(
    @DrawableRes icon: Int,
    title: String,
    subtitle: String? = null,
    @DrawableRes trailing: Int? = null,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the padding is part of the touch area. With no trailing
    // icon, the weighted label takes the rest of the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = Spacing.lg, vertical = Spacing.md)
            .alpha(if (enabled) 1f else 0.38f),
        horizontalArrangement = Arrangement.spacedBy(Spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(icon), contentDescription = null, tint = tint)
        Box(Modifier.weight(1f)) { SettingsControlLabel(title, subtitle) }
        if (trailing != null) {
            Icon(painterResource(trailing), contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Круглая подложка под значок строки. Без явных цветов неактивная строка ([rowActive] = false)
 * показывается приглушённой.
 */
@Composable
fun SettingsRowIcon(
    @DrawableRes icon: Int,
    rowActive: Boolean = true,
    container: Color? = null,
    content: Color? = null,
) {
    // An explicit container or content color overrides rowActive, and each missing one falls back
    // on its own. For example, a given container with no content color still tints the icon
    // according to rowActive.
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(
                container ?: if (rowActive) colors.secondaryContainer else colors.surfaceContainerHighest,
                CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The inactive tint is onSurface at 0.38 alpha, the same dimming used for disabled rows.
        Icon(
            painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = content ?: if (rowActive) colors.onSecondaryContainer else colors.onSurface.copy(alpha = 0.38f),
        )
    }
}

/**
 * Icon button showing the back arrow, labelled with the back string for accessibility. It performs
 * no navigation itself and only calls onClick.
 */
@Composable
fun SettingsBackButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(painterResource(R.drawable.arrow_back_24px), contentDescription = stringResource(R.string.back))
    }
}
