/*
 * Renders the connection settings card: a masked read-only server address, an editable multi-line
 * call link field, optional VK and WB link-count sliders, and a masked read-only local listen
 * address. Both sliders go through VkLinkCountSlider, which fires onTick once each time the
 * rounded position changes and forwards the raw float. The card turns that float into an integer
 * count and reports the top position as 0, meaning all links. The slider only moves when the
 * caller feeds the reported count back in through vkLinkCount or wbLinkCount.
 */
package com.belrilix.app.ui.screens.clientsetup

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.belrilix.app.R
import com.belrilix.app.ui.components.SectionLabel
import com.belrilix.app.ui.components.SettingsCard
import com.belrilix.app.ui.components.SettingsControlLabel
import com.belrilix.app.ui.components.SettingsFieldSlot
import com.belrilix.app.ui.components.SettingsRowDivider
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.ui.util.maskAddress
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

@Composable
fun CloudConnectionCard(
    serverAddress: String,
    vkLink: String,
    onVkLinkChange: (String) -> Unit,
    localPort: String,
    vkLinkCount: Int,
    maxVkLinks: Int,
    onVkLinkCountChange: (Int) -> Unit,
    wbLinkCount: Int = 0,
    maxWbLinks: Int = 1,
    onWbLinkCountChange: (Int) -> Unit = {},
    showLinkCounts: Boolean = false,
    onTick: () -> Unit,
    performanceLocked: Boolean = false
) {
    // Forcing max to at least 1 keeps the range 1..max from being inverted; maxVkLinks of 0 gives
    // the single-point range 1f..1f.
    val max = maxVkLinks.coerceAtLeast(1)
    // Any count outside 1 until max, including 0 or a value above max, puts the thumb at max; with
    // max 4, a count of 0 gives 4f and a count of 2 gives 2f.
    val sliderValue = if (vkLinkCount in 1..<max) vkLinkCount.toFloat() else max.toFloat()
    val valueLabel = if (vkLinkCount in 1..<max) {
        stringResource(R.string.vk_link_count_format, vkLinkCount, max)
    } else {
        stringResource(R.string.vk_link_count_all_format, max)
    }

    SectionLabel(stringResource(R.string.connection_title))
    SettingsCard {
        // Keying on serverAddress starts a fresh composition group whenever the address changes,
        // so anything remembered inside the field is discarded.
        key(serverAddress) {
            ReadOnlyField(R.string.server_address_label, serverAddress.maskAddress())
        }
        SettingsRowDivider()
        SettingsFieldSlot {
            OutlinedTextField(
                value = vkLink,
                onValueChange = onVkLinkChange,
                label = { Text(stringResource(R.string.call_link_label)) },
                placeholder = { Text(stringResource(R.string.call_link_placeholder)) },
                supportingText = { Text(stringResource(R.string.call_link_support)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                maxLines = 3
            )
        }
        if (showLinkCounts) {
            SettingsFieldSlot {
                // The remembered lambda is rebuilt only when max or the callback changes, so the
                // inner Slider keeps a stable callback across recompositions.
                VkLinkCountSlider(
                    valueLabel = valueLabel,
                    value = sliderValue,
                    valueRange = 1f..max.toFloat(),
                    onValueChange = remember(max, onVkLinkCountChange) {
                        { v: Float ->
                            val picked = v.roundToInt().coerceIn(1, max)
                            // Picking the maximum is reported as 0, meaning "all links"
                            onVkLinkCountChange(if (picked >= max) 0 else picked)
                        }
                    },
                    onTick = onTick,
                    enabled = !performanceLocked
                )
            }
            // The WB slider uses the same mapping as VK; with wbMax 3, a wbLinkCount of 3 or 0
            // puts the thumb at 3f and shows the all-links label.
            val wbMax = maxWbLinks.coerceAtLeast(1)
            val wbSliderValue =
                if (wbLinkCount in 1..<wbMax) {
                    wbLinkCount.toFloat()
                } else {
                    wbMax.toFloat()
                }
            val wbValueLabel =
                if (wbLinkCount in 1..<wbMax) {
                    stringResource(R.string.wb_link_count_format, wbLinkCount, wbMax)
                } else {
                    stringResource(R.string.wb_link_count_all_format, wbMax)
                }
            SettingsFieldSlot {
                VkLinkCountSlider(
                    valueLabel = wbValueLabel,
                    value = wbSliderValue,
                    valueRange = 1f..wbMax.toFloat(),
                    onValueChange = remember(wbMax, onWbLinkCountChange) {
                        { v: Float ->
                            val picked = v.roundToInt().coerceIn(1, wbMax)
                            // As with VK, picking wbMax is reported as 0.
                            onWbLinkCountChange(if (picked >= wbMax) 0 else picked)
                        }
                    },
                    onTick = onTick,
                    enabled = !performanceLocked,
                    hintRes = R.string.wb_link_count_hint
                )
            }
        }
        SettingsRowDivider()
        // The local port text is masked in the same way as the server address.
        ReadOnlyField(R.string.local_listen_address, localPort.maskAddress())
    }
}

@Composable
private fun VkLinkCountSlider(
    valueLabel: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
    onTick: () -> Unit,
    enabled: Boolean = true,
    hintRes: Int = R.string.vk_link_count_hint
) {
    // The state is created once from the first value and then records the last integer crossed
    // during a drag, so onTick fires once per step rather than on every fractional update.
    val lastInt = remember { mutableIntStateOf(value.roundToInt()) }
    SettingsControlLabel(valueLabel, stringResource(hintRes))
    // Slider steps counts the interior stops. A range of 1..5 has width 4, which gives 3 steps and
    // 5 positions. A zero-width range is coerced to 1, which gives 0 steps.
    val steps = (valueRange.endInclusive - valueRange.start).roundToInt().coerceAtLeast(1) - 1
    Slider(
        value = value,
        onValueChange = remember(onTick, onValueChange) {
            { v: Float ->
                val newInt = v.roundToInt()
                // A drag from 2.4 to 2.6 rounds from 2 to 3, which triggers exactly one tick.
                if (newInt != lastInt.intValue) {
                    onTick()
                    lastInt.intValue = newInt
                }
                // The unrounded value is always passed on, and the card's callback rounds and
                // clamps it.
                onValueChange(v)
            }
        },
        valueRange = valueRange,
        steps = steps,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = Spacing.xs),
        enabled = enabled
    )
}

/**
 * Resolves the label resource and delegates to the String overload.
 */
@Composable
private fun ReadOnlyField(
    @StringRes labelRes: Int,
    value: String
) {
    ReadOnlyField(stringResource(labelRes), value)
}

@Composable
private fun ReadOnlyField(
    label: String,
    value: String
) {
    // With readOnly set, enabled false and a no-op change handler, the field only displays its
    // value and cannot be focused or edited.
    SettingsFieldSlot {
        OutlinedTextField(
            value = value,
            onValueChange = {},
            label = { Text(label) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            readOnly = true,
            enabled = false
        )
    }
}
