/*
 * Builds the settings tab hub and the page frame that settings screens share. The hub lists five
 * entry rows in one grouped card, and each row's click is the callback passed in, so navigation
 * stays with the caller. Only the providers row subtitle depends on state: it follows
 * clientConfig.providersFollowPreset from the view model. SettingsPage is the frame: a collapsing
 * large top bar, a back button only when onBack is given, and a scrolling column capped at
 * settingsContentMaxWidth.
 */
package com.belrilix.app.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.ui.components.SettingsBackButton
import com.belrilix.app.ui.components.SettingsEntryRow
import com.belrilix.app.ui.components.SettingsGroup
import com.belrilix.app.ui.components.SettingsGroupItem
import com.belrilix.app.ui.components.settingsContentMaxWidth
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.settings.SettingsViewModel

/** Вкладка настроек: строки ведут к серверам, настройкам приложения, провайдерам, дополнительному и «О приложении». */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onServerClick: () -> Unit,
    onAppNavigate: () -> Unit,
    onProvidersNavigate: () -> Unit,
    onAdvancedNavigate: () -> Unit,
    onAboutNavigate: () -> Unit,
) {
    // Collecting clientConfig makes the hub recompose when the providers mode flips, so the
    // subtitle switches between the preset and manual texts.
    val clientConfig by viewModel.clientConfig.collectAsStateWithLifecycle()
    // Rows are rebuilt on each composition. title stays a resource id and is resolved inside the
    // loop, while subtitle is resolved here so the providers row can pick its text from state.
    val rows = listOf(
        HubRow(R.drawable.host_24px, R.string.settings_servers, stringResource(R.string.settings_servers_desc), onServerClick),
        HubRow(R.drawable.palette_24px, R.string.settings_app, stringResource(R.string.settings_app_desc), onAppNavigate),
        HubRow(
            R.drawable.ic_settings_providers,
            R.string.settings_providers,
            stringResource(
                if (clientConfig.providersFollowPreset) R.string.providers_subtitle_preset
                else R.string.providers_subtitle_manual
            ),
            onProvidersNavigate,
        ),
        HubRow(R.drawable.tune_24px, R.string.settings_advanced, stringResource(R.string.settings_advanced_desc), onAdvancedNavigate),
        HubRow(R.drawable.info_24px, R.string.settings_about, stringResource(R.string.settings_about_desc), onAboutNavigate),
    )

    // No onBack is passed, so this top-level tab shows no back button.
    SettingsPage(title = stringResource(R.string.settings_title)) {
        SettingsGroup {
            // Each SettingsGroupItem receives the row's index and the total count; for five rows
            // that is index 0 through 4 with size 5.
            rows.forEachIndexed { index, row ->
                SettingsGroupItem(index, rows.size) {
                    SettingsEntryRow(
                        icon = row.icon,
                        title = stringResource(row.title),
                        subtitle = row.subtitle,
                        onClick = row.onClick,
                    )
                }
            }
        }
    }
}

/** Каркас экранов настроек: большая шапка, колонка ограниченной ширины с прокруткой. */
@Composable
internal fun SettingsPage(
    title: String,
    onBack: (() -> Unit)? = null,
    snackbarHost: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The collapsing bar is set up as in SettingsSubPage, but here the back button is optional and
    // the snackbar host is a composable slot rather than a state.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        snackbarHost = snackbarHost,
        topBar = {
            LargeFlexibleTopAppBar(
                title = { Text(title) },
                navigationIcon = { if (onBack != null) SettingsBackButton(onBack) },
                scrollBehavior = scrollBehavior,
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // No horizontalAlignment is given, so children keep the Column default of start
            // alignment; the width cap and padding match SettingsSubPage.
            Column(
                modifier = Modifier
                    .widthIn(max = settingsContentMaxWidth)
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.lg, vertical = Spacing.md),
                verticalArrangement = Arrangement.spacedBy(Spacing.lg),
                content = content,
            )
        }
    }
}

/**
 * Holds one hub row. icon and title are resource ids, and subtitle is an already resolved string.
 */
private class HubRow(val icon: Int, val title: Int, val subtitle: String, val onClick: () -> Unit)
