/*
 * Draws a settings card where the user picks connection providers and sets the options for each
 * one. Every edit goes out through a callback, and this code keeps none of the values itself; the
 * only local state is whether each dropdown menu is open. The `locked` flag disables each editable
 * control, and `privacyMode` masks the cookie and the SFU preview. The link-count sliders store
 * their top position as 0, and the thread sliders show a fallback label at 0, so callers must read
 * these values the same way. Provider and mode strings pass through Provider and MultiMode
 * normalization before labels or switch states are picked.
 */
package com.belrilix.app.ui.screens.servermanagement

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.belrilix.app.R
import com.belrilix.app.data.config.MultiMode
import com.belrilix.app.data.config.Provider
import com.belrilix.app.ui.components.SectionLabel
import com.belrilix.app.ui.components.SettingsCard
import com.belrilix.app.ui.components.SettingsFieldSlot
import com.belrilix.app.ui.components.SettingsRowDivider
import com.belrilix.app.ui.components.SettingsSliderRow
import com.belrilix.app.ui.components.SettingsSwitchRow
import com.belrilix.app.ui.theme.Spacing
import kotlin.math.roundToInt

/**
 * Values and callbacks come in pairs, and the caller must pass each changed value back in, because
 * nothing here keeps an edit between recompositions.
 */
@Composable
fun ServerProvidersCard(
    locked: Boolean,
    provider: String,
    onProvider: (String) -> Unit,
    multiMode: String,
    onMultiMode: (String) -> Unit,
    providers: List<String>,
    onProviders: (List<String>) -> Unit,
    vkLinkCount: Int,
    maxVkLinks: Int,
    onVkLinkCount: (Int) -> Unit,
    wbLinkCount: Int,
    maxWbLinks: Int,
    onWbLinkCount: (Int) -> Unit,
    threadsVk: Int,
    onThreadsVk: (Int) -> Unit,
    threadsWb: Int,
    onThreadsWb: (Int) -> Unit,
    yandexCookie: String,
    onYandexCookie: (String) -> Unit,
    vkLinksText: String,
    onVkLinksText: (String) -> Unit,
    wbLinksText: String,
    onWbLinksText: (String) -> Unit,
    yandexLinksText: String,
    onYandexLinksText: (String) -> Unit,
    sfuPreview: String,
    privacyMode: Boolean,
    onTick: () -> Unit
) {
    // Works out which providers show as switched on. In multi mode it uses the normalized list, or
    // Provider.DEFAULT_MULTI if that list is empty. Otherwise it uses the one normalized provider,
    // so a provider of "wb" checks only the wb switch.
    val uses = if (provider == "multi") {
        Provider.normalizeList(providers).ifEmpty { Provider.DEFAULT_MULTI }
    } else {
        listOf(Provider.normalize(provider))
    }

    SectionLabel(stringResource(R.string.server_providers_section))
    SettingsCard {
        SettingsFieldSlot {
            ProviderDropdown(provider, onProvider, enabled = !locked)
        }
        SettingsRowDivider()
        SettingsFieldSlot {
            // The mode only matters for the multi provider, so it can be edited only while
            // `provider` is exactly "multi", compared before normalization.
            MultiModeDropdown(multiMode, onMultiMode, enabled = !locked && provider == "multi")
        }
        // Each toggle builds the next list from `uses`, not from the raw `providers`. With uses
        // [vk], turning wb on sends [vk, wb]. It never changes `provider`, so outside multi mode
        // the switches still show only the single provider.
        Provider.SINGLE.forEach { item ->
            SettingsRowDivider()
            SettingsSwitchRow(
                title = providerLabel(item),
                description = if (item == "yandex") stringResource(R.string.provider_yandex_threads_hint) else null,
                checked = uses.contains(item),
                onCheckedChange = { on ->
                    val next = uses.toMutableList()
                    if (on && item !in next) {
                        // The membership checks stop a repeated toggle from adding a duplicate or
                        // removing an absent item.
                        next += item
                    }
                    if (!on && item in next) {
                        // Turning off the last provider would leave an empty list, so the callback
                        // below gets listOf("vk") instead.
                        next -= item
                    }
                    onProviders(next.ifEmpty { listOf("vk") })
                },
                enabled = !locked
            )
        }

        SettingsRowDivider()
        SettingsFieldSlot {
            // Keeping the maximum at least 1 keeps the range 1f..maxLinks valid. A count from 1 to
            // max-1 is shown as it is, and 0, a negative or anything at or above max puts the
            // thumb at max. With max 5, a count of 0 shows at 5 with the "all" label and a count
            // of 3 shows at 3.
            val maxLinks = maxVkLinks.coerceAtLeast(1)
            val current = if (vkLinkCount in 1 until maxLinks) vkLinkCount.toFloat() else maxLinks.toFloat()
            val label = if (vkLinkCount in 1 until maxLinks) {
                stringResource(R.string.vk_link_count_format, vkLinkCount, maxLinks)
            } else {
                stringResource(R.string.vk_link_count_all_format, maxLinks)
            }
            // With steps = max-2 there is one stop per whole number: for max 5 the range 1..5 with
            // 3 inner steps gives stops 1, 2, 3, 4, 5. For max 1 or 2, steps is 0.
            SettingsSliderRow(
                title = label,
                hint = stringResource(R.string.vk_link_count_hint),
                value = current,
                onValueChange = { value ->
                    val next = value.roundToInt().coerceIn(1, maxLinks)
                    // The maximum means "all links" and is stored as 0
                    onVkLinkCount(if (next >= maxLinks) 0 else next)
                },
                valueRange = 1f..maxLinks.toFloat(),
                steps = (maxLinks - 2).coerceAtLeast(0),
                enabled = !locked,
                onTick = onTick
            )
        }
        SettingsRowDivider()
        SettingsFieldSlot {
            // Locked text stays visible but can't be changed, because it is both disabled and
            // read-only.
            OutlinedTextField(
                value = vkLinksText,
                onValueChange = onVkLinksText,
                modifier = Modifier.fillMaxWidth(),
                enabled = !locked,
                readOnly = locked,
                label = { Text(stringResource(R.string.vk_links_label)) },
                supportingText = { Text(stringResource(R.string.vk_links_support)) },
                maxLines = 4,
                minLines = 2
            )
        }

        SettingsRowDivider()
        SettingsFieldSlot {
            // No steps are given, so the slider moves freely and the value is rounded on each
            // change. A count above 128 sits at the right end while the title still shows the real
            // number, and 0 or less shows the inherit label.
            SettingsSliderRow(
                title = if (threadsVk <= 0) {
                    stringResource(R.string.threads_vk_inherit)
                } else {
                    stringResource(R.string.threads_vk_format, threadsVk)
                },
                hint = stringResource(R.string.threads_vk_hint),
                value = threadsVk.coerceIn(0, 128).toFloat(),
                onValueChange = { value -> onThreadsVk(value.roundToInt()) },
                valueRange = 0f..128f,
                enabled = !locked,
                onTick = onTick
            )
        }

        SettingsRowDivider()
        SettingsFieldSlot {
            // Follows the same encoding as the VK link count above: the top position stands for
            // all links and is sent as 0.
            val maxLinks = maxWbLinks.coerceAtLeast(1)
            val current = if (wbLinkCount in 1 until maxLinks) wbLinkCount.toFloat() else maxLinks.toFloat()
            val label = if (wbLinkCount in 1 until maxLinks) {
                stringResource(R.string.wb_link_count_format, wbLinkCount, maxLinks)
            } else {
                stringResource(R.string.wb_link_count_all_format, maxLinks)
            }
            SettingsSliderRow(
                title = label,
                hint = stringResource(R.string.wb_link_count_hint),
                value = current,
                onValueChange = { value ->
                    val next = value.roundToInt().coerceIn(1, maxLinks)
                    // The maximum means "all links" and is stored as 0
                    onWbLinkCount(if (next >= maxLinks) 0 else next)
                },
                valueRange = 1f..maxLinks.toFloat(),
                steps = (maxLinks - 2).coerceAtLeast(0),
                enabled = !locked,
                onTick = onTick
            )
        }
        SettingsRowDivider()
        SettingsFieldSlot {
            // The range 0..18 with 17 inner steps gives one stop per whole number from 0 to 18.
            // Values above 18 are drawn at 18.
            SettingsSliderRow(
                title = if (threadsWb <= 0) {
                    stringResource(R.string.threads_wb_default)
                } else {
                    stringResource(R.string.threads_wb_format, threadsWb)
                },
                hint = stringResource(R.string.threads_wb_hint),
                value = threadsWb.coerceIn(0, 18).toFloat(),
                onValueChange = { value -> onThreadsWb(value.roundToInt()) },
                valueRange = 0f..18f,
                steps = 17,
                enabled = !locked,
                onTick = onTick
            )
        }

        SettingsRowDivider()
        SettingsFieldSlot {
            OutlinedTextField(
                value = wbLinksText,
                onValueChange = onWbLinksText,
                modifier = Modifier.fillMaxWidth(),
                enabled = !locked,
                readOnly = locked,
                label = { Text(stringResource(R.string.wb_links_label)) },
                supportingText = { Text(stringResource(R.string.wb_links_support)) },
                maxLines = 4,
                minLines = 2
            )
        }

        SettingsRowDivider()
        SettingsFieldSlot {
            OutlinedTextField(
                value = yandexLinksText,
                onValueChange = onYandexLinksText,
                modifier = Modifier.fillMaxWidth(),
                enabled = !locked,
                readOnly = locked,
                label = { Text(stringResource(R.string.yandex_links_label)) },
                supportingText = { Text(stringResource(R.string.yandex_links_support)) },
                maxLines = 4,
                minLines = 2
            )
        }
        SettingsRowDivider()
        SettingsFieldSlot {
            // A non-blank cookie is swapped for fixed bullets in privacy mode, and a blank one is
            // shown unchanged. Edits are dropped while locked or private, so the bullets can never
            // be sent back as the cookie.
            val cookieText = if (privacyMode && yandexCookie.isNotBlank()) "••••••••" else yandexCookie
            OutlinedTextField(
                value = cookieText,
                onValueChange = { next ->
                    if (!privacyMode && !locked) onYandexCookie(next)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !locked && !privacyMode,
                readOnly = locked || privacyMode,
                label = { Text(stringResource(R.string.yandex_cookie_label)) },
                supportingText = { Text(stringResource(R.string.yandex_cookie_support)) },
                singleLine = true
            )
        }
        SettingsRowDivider()
        SettingsFieldSlot {
            val previewText = when {
                // The order of these branches matters: the hidden label shows only when there is
                // text to hide, and a blank preview gets the empty label whether or not privacy
                // mode is on.
                privacyMode && sfuPreview.isNotBlank() -> stringResource(R.string.sfu_links_hidden)
                sfuPreview.isBlank() -> stringResource(R.string.sfu_links_empty)
                else -> sfuPreview
            }
            // Display only: it is always disabled and read-only, and its change callback does
            // nothing.
            OutlinedTextField(
                value = previewText,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = false,
                readOnly = true,
                label = { Text(stringResource(R.string.sfu_links_label)) },
                supportingText = { Text(stringResource(R.string.sfu_links_support)) },
                maxLines = 3,
                minLines = 1
            )
        }
        // Explains the current lock state under the card, choosing the text from `locked`.
        Text(
            text = stringResource(
                if (locked) R.string.server_providers_locked_hint else R.string.server_providers_unlocked_hint
            ),
            modifier = Modifier.padding(horizontal = Spacing.md, vertical = Spacing.sm),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * After normalization, any value not matched below falls through to the VK label.
 */
@Composable
private fun providerLabel(value: String): String =
    when (Provider.normalize(value)) {
        "yandex" -> stringResource(R.string.provider_yandex)
        "wb" -> stringResource(R.string.provider_wb)
        "multi" -> stringResource(R.string.provider_multi)
        else -> stringResource(R.string.provider_vk)
    }

/**
 * Every normalized mode other than "fallback" gets the mix label.
 */
@Composable
private fun multiModeLabel(value: String): String =
    when (MultiMode.normalize(value)) {
        "fallback" -> stringResource(R.string.multi_mode_fallback)
        else -> stringResource(R.string.multi_mode_mix)
    }

/**
 * The open flag is local, and the menu shows only while `enabled` is also true. Clicks on the
 * anchor do nothing while disabled, so a locked card can't open the menu.
 */
@Composable
private fun ProviderDropdown(
    provider: String,
    onProvider: (String) -> Unit,
    enabled: Boolean
) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded && enabled,
        onExpandedChange = { if (enabled) expanded = !expanded }
    ) {
        // The read-only field shows the label of the current provider. The PrimaryNotEditable
        // anchor makes a tap open the menu instead of starting text entry.
        OutlinedTextField(
            value = providerLabel(provider),
            onValueChange = {},
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled)
                .fillMaxWidth(),
            enabled = enabled,
            readOnly = true,
            label = { Text(stringResource(R.string.provider_title)) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded && enabled) }
        )
        ExposedDropdownMenu(
            expanded = expanded && enabled,
            onDismissRequest = { expanded = false }
        ) {
            // One item per entry in Provider.VALUES. A click closes the menu and then reports the
            // raw value, leaving normalization to the code that reads it.
            Provider.VALUES.forEach { item ->
                DropdownMenuItem(
                    text = { Text(providerLabel(item)) },
                    onClick = {
                        expanded = false
                        onProvider(item)
                    }
                )
            }
        }
    }
}

/**
 * Works like ProviderDropdown, but lists MultiMode.VALUES with their mode labels. The caller
 * enables it only for the multi provider.
 */
@Composable
private fun MultiModeDropdown(
    mode: String,
    onMode: (String) -> Unit,
    enabled: Boolean
) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded && enabled,
        onExpandedChange = { if (enabled) expanded = !expanded }
    ) {
        OutlinedTextField(
            value = multiModeLabel(mode),
            onValueChange = {},
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled)
                .fillMaxWidth(),
            enabled = enabled,
            readOnly = true,
            label = { Text(stringResource(R.string.multi_mode_title)) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded && enabled) }
        )
        ExposedDropdownMenu(
            expanded = expanded && enabled,
            onDismissRequest = { expanded = false }
        ) {
            MultiMode.VALUES.forEach { item ->
                DropdownMenuItem(
                    text = { Text(multiModeLabel(item)) },
                    onClick = {
                        expanded = false
                        onMode(item)
                    }
                )
            }
        }
    }
}
