/*
 * Draws the profile screen: a login form while there is no session, and once there is one, the
 * account card, notices and the list of keys the user can pick. UI state comes from
 * ProfileViewModel, and a busy flag comes from ProxyViewModel. Both are collected with lifecycle
 * awareness. User actions go back as calls into the view model (logout, refreshKeys, importKey and
 * the login callbacks). Each key row derives its colours, text and trailing action from the same
 * few flags: frozen, active, importing and proxy busy. Its detail lines are built from ClientKey
 * helpers.
 */
package com.belrilix.app.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.data.HapticUtil
import com.belrilix.app.data.client.ClientKey
import com.belrilix.app.ui.components.SettingsGroupItem
import com.belrilix.app.ui.components.SettingsGroup
import com.belrilix.app.ui.components.SettingsRowIcon
import com.belrilix.app.ui.components.SectionLabel
import com.belrilix.app.ui.components.SettingsCard
import com.belrilix.app.ui.components.settingsContentMaxWidth
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.profile.ProfileUiState
import com.belrilix.app.viewmodel.profile.ProfileViewModel
import com.belrilix.app.viewmodel.proxy.ProxyViewModel
import org.koin.compose.viewmodel.koinViewModel

// Экран «Профиль»: вход в аккаунт и список ключей.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ProfileScreen(
    viewModel: ProfileViewModel = koinViewModel(),
    proxyViewModel: ProxyViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle only collects while the screen is at least started, so each new
    // ProfileUiState triggers recomposition without collecting in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val proxyStatus by proxyViewModel.status.collectAsStateWithLifecycle()
    // пока прокси занят, сменить ключ нельзя
    val proxyBusy = proxyStatus.busy
    val context = LocalContext.current
    // The same scroll behavior instance goes both to the top bar and to the Scaffold's
    // nestedScroll. Sharing it is what makes the large bar collapse as the content scrolls up.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()

    // Хаптик успеха при импорте ключа.
    val successKeyName = state.importInfo
    // The effect is keyed on importInfo, so it restarts only when that value changes, not on every
    // recomposition. A change to null restarts it but does nothing. The same name arriving twice
    // in a row without a null in between does not restart it.
    LaunchedEffect(successKeyName) {
        if (successKeyName != null) HapticUtil.perform(context, HapticUtil.Pattern.SUCCESS)
    }

    // contentWindowInsets is zero, so innerPadding carries only the top bar's size, not system bar
    // insets.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            LargeFlexibleTopAppBar(
                title = { Text(stringResource(R.string.nav_profile)) },
                scrollBehavior = scrollBehavior,
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        // внешняя колонка центрирует контент ограниченной ширины
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // widthIn comes before fillMaxWidth, so the column fills the screen only up to
            // settingsContentMaxWidth. On wider screens the outer column centres it.
            Column(
                modifier = Modifier
                    .widthIn(max = settingsContentMaxWidth)
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.lg, vertical = Spacing.md),
                verticalArrangement = Arrangement.spacedBy(Spacing.lg),
                horizontalAlignment = Alignment.Start,
            ) {
                // Ошибка — баннером над контентом
                state.loginError?.let { error ->
                    MessageBanner(text = error, isError = true)
                }
                // Успех импорта — подтверждение (офлайн-режим помечен отдельно)
                state.importInfo?.let { keyName ->
                    MessageBanner(
                        text = stringResource(
                            if (state.fromCache) R.string.profile_key_imported_offline
                            else R.string.profile_key_imported,
                            keyName,
                        ),
                        isError = false,
                    )
                }

                // Which branch to show depends only on whether a session exists. The login fields
                // live in state either way.
                val session = state.session
                if (session == null) {
                    // The three wrappers built from the view model are passed where (String) ->
                    // Unit and () -> Unit are expected, so they must be values of those function
                    // types.
                    LoginSection(
                        login = state.login,
                        password = state.password,
                        loading = state.loading,
                        onLoginChange = ProfileSetLoginFunction(viewModel),
                        onPasswordChange = ProfileSetPasswordFunction(viewModel),
                        onSubmit = ProfileLoginFunction(viewModel),
                    )
                } else {
                    // Everything emitted inside LoggedInContent lands directly in this Column. As
                    // a result, each banner and section is separated by Spacing.lg.
                    LoggedInContent(
                        state = state,
                        proxyBusy = proxyBusy,
                        viewModel = viewModel,
                    )
                }
            }
        }
    }
}

// Предупреждение о проблеме с сессией с кнопкой выхода.
@Composable
private fun SessionWarningBanner(onLogout: () -> Unit) {
    // Uses the same errorContainer colours as an error MessageBanner, adding a logout action on
    // the right.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the text all the width left after the button. Long text wraps
            // instead of pushing the button off the row.
            Text(
                text = stringResource(R.string.profile_session_warning),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onErrorContainer,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onLogout) {
                Text(stringResource(R.string.profile_session_warning_logout))
            }
        }
    }
}

/**
 * A single flag picks a matching container and content colour pair: errorContainer with
 * onErrorContainer, or primaryContainer with onPrimaryContainer. Import success, the proxy notice
 * and the cached-keys notice all use the non-error pair.
 */
@Composable
private fun MessageBanner(text: String, isError: Boolean) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = if (isError) {
            // Container and text colours are chosen from the same flag, so the text always uses
            // the "on" colour of its own container.
            MaterialTheme.colorScheme.errorContainer
        } else {
            MaterialTheme.colorScheme.primaryContainer
        },
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(Spacing.lg),
            style = MaterialTheme.typography.bodyMedium,
            color = if (isError) {
                MaterialTheme.colorScheme.onErrorContainer
            } else {
                MaterialTheme.colorScheme.onPrimaryContainer
            },
        )
    }
}

@Composable
private fun LoggedInContent(
    state: ProfileUiState,
    proxyBusy: Boolean,
    viewModel: ProfileViewModel,
) {
    // checkNotNull throws IllegalStateException if session is null. ProfileScreen calls this only
    // in the branch where session is non-null, so that precondition holds for the shown caller.
    val session = checkNotNull(state.session)
    // Order on screen: session warning, proxy notice, account card, cached-keys notice, then keys.
    // The warning's logout goes to the same viewModel::logout as the account card.
    if (state.sessionWarning) {
        SessionWarningBanner(onLogout = viewModel::logout)
    }
    // пока прокси запущен, ключ сменить нельзя
    if (proxyBusy) {
        MessageBanner(text = stringResource(R.string.profile_key_stop_proxy), isError = false)
    }
    AccountSection(login = session.login, onLogout = viewModel::logout)
    // ключи показаны из кэша
    if (state.endpointOffline && state.keys.isNotEmpty()) {
        MessageBanner(text = stringResource(R.string.profile_keys_cached), isError = false)
    }
    // knownIds becomes the set of key ids with a cached config, and profileKeyId becomes the
    // active id. When profileKeyId is null, no row counts as active.
    KeysSection(
        keys = state.keys,
        importingKeyId = state.importingKeyId,
        cachedConfigKeyIds = state.knownIds,
        activeKeyId = state.profileKeyId,
        // строка ключа-владельца помечается, остальные приглушаются
        proxyBusy = proxyBusy,
        onRefresh = viewModel::refreshKeys,
        onImport = viewModel::importKey,
    )
}

@Composable
private fun LoginSection(
    login: String,
    password: String,
    loading: Boolean,
    onLoginChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    // The label and the card are separate children of the caller's Column, so the parent's spacing
    // also applies between them.
    SectionLabel(stringResource(R.string.profile_login_title))
    SettingsCard {
        Column(
            modifier = Modifier.fillMaxWidth().padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            // Both fields are disabled while loading, so their values cannot change while a login
            // is in progress.
            OutlinedTextField(
                value = login,
                onValueChange = onLoginChange,
                label = { Text(stringResource(R.string.profile_login_field)) },
                enabled = !loading,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = onPasswordChange,
                label = { Text(stringResource(R.string.profile_password_field)) },
                enabled = !loading,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // Enabled only when not loading and both fields are non-blank. A value of only spaces
            // counts as blank, so it keeps the button disabled.
            Button(
                onClick = onSubmit,
                enabled = !loading && login.isNotBlank() && password.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // While loading, a 20dp spinner replaces the label inside the disabled button.
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.profile_login_action))
                }
            }
        }
    }
}

@Composable
private fun AccountSection(login: String, onLogout: () -> Unit) {
    SectionLabel(stringResource(R.string.profile_account_title))
    SettingsCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.lg, vertical = Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) keeps the logout button at the right edge however long the login text is.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = login,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = stringResource(R.string.profile_account_logged_in),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            TextButton(onClick = onLogout) {
                Text(stringResource(R.string.profile_logout))
            }
        }
    }
}

@Composable
private fun KeysSection(
    keys: List<ClientKey>,
    importingKeyId: Int?,
    cachedConfigKeyIds: Set<Int>,
    activeKeyId: Int?,
    proxyBusy: Boolean,
    onRefresh: () -> Unit,
    onImport: (ClientKey) -> Unit,
) {
    // Header row: the section label on the left and the refresh action on the right. The refresh
    // button stays enabled even while the proxy is busy.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        SectionLabel(stringResource(R.string.profile_keys_title))
        TextButton(onClick = onRefresh) {
            Text(stringResource(R.string.profile_keys_refresh))
        }
    }
    // Пояснение над списком ключей.
    Text(
        text = stringResource(R.string.profile_keys_desc),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(bottom = Spacing.sm),
    )
    // An empty list shows one card with a message instead of a SettingsGroup, so no list items are
    // emitted.
    if (keys.isEmpty()) {
        SettingsCard {
            Text(
                text = stringResource(R.string.profile_keys_empty),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth().padding(Spacing.lg),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    } else {
        // Ключи — сгруппированным списком.
        SettingsGroup {
            // Each item receives its index and the total count alongside its content.
            keys.forEachIndexed { index, key ->
                SettingsGroupItem(index, keys.size) {
                    // Each flag compares ids. isActive and importing are false for every key when
                    // the matching id is null, and hasCachedConfig checks membership in the set.
                    KeyListItem(
                        key = key,
                        isActive = key.id == activeKeyId,
                        hasCachedConfig = cachedConfigKeyIds.contains(key.id),
                        importing = importingKeyId == key.id,
                        proxyBusy = proxyBusy,
                        onImport = { onImport(key) },
                    )
                }
            }
        }
    }
}

// Строка ключа: иконка, название с подробностями и действие справа.
// Неактивные ключи приглушаются, пока работает прокси.
@Composable
private fun KeyListItem(
    key: ClientKey,
    isActive: Boolean,
    hasCachedConfig: Boolean,
    importing: Boolean,
    proxyBusy: Boolean,
    onImport: () -> Unit,
) {
    // Ключ недоступен (заморожен).
    val frozen = key.isUnavailableKey()
    // The select button appears only for a key that is not frozen, not active and not being
    // imported. selectEnabled also needs the proxy to be idle, so while busy the button is shown
    // disabled rather than hidden. For example, with the proxy busy, a plain key gets showSelect
    // true, selectEnabled false and dimmed true.
    val showSelect = !frozen && !isActive && !importing
    val selectEnabled = showSelect && !proxyBusy
    // Приглушаем, пока прокси работает не с этим ключом.
    val dimmed = proxyBusy && !isActive && !frozen

    // The pair is container and content colour, with precedence frozen, then active, then dimmed,
    // then default. A frozen key stays on error colours even while the proxy is busy, because
    // dimmed excludes frozen keys.
    val badgeColors = Pair(
        when { frozen -> MaterialTheme.colorScheme.errorContainer;
            isActive -> MaterialTheme.colorScheme.primaryContainer;
            dimmed -> MaterialTheme.colorScheme.surfaceContainerHighest;
            else -> MaterialTheme.colorScheme.secondaryContainer },
        when { frozen -> MaterialTheme.colorScheme.onErrorContainer;
            isActive -> MaterialTheme.colorScheme.onPrimaryContainer;
            // The 0.38 alpha matches the alpha used for the dimmed title and supporting text
            // below.
            dimmed -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f);
            else -> MaterialTheme.colorScheme.onSecondaryContainer },
    )

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The second argument is true only when the key is neither frozen nor dimmed. The next two
        // arguments are the container and content colours chosen above.
        SettingsRowIcon(
            R.drawable.vpn_key_24px,
            !frozen && !dimmed,
            badgeColors.first,
            badgeColors.second,
        )
        // Название и подробности занимают оставшуюся ширину.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // vpnName is shown unless it is blank, in which case name is used. The title colour
            // goes frozen (0.55 alpha), then dimmed (0.38 alpha), then full onSurface. An active
            // key is never dimmed.
            Text(
                text = key.vpnName.takeIf { it.isNotBlank() } ?: key.name,
                style = MaterialTheme.typography.bodyLarge,
                color = when { frozen -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f);
                    dimmed -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f);
                    else -> MaterialTheme.colorScheme.onSurface },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // dimmed is passed through so the supporting lines fade together with the title.
            KeySupportingText(key, hasCachedConfig, dimmed)
        }
        // Действие справа в блоке минимальной ширины.
        Box(
            modifier = Modifier.widthIn(min = 96.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The 96dp minimum keeps the action slot's width steady as the action switches between
            // spinner, chip and button.
            KeyTrailingAction(frozen, isActive, importing, showSelect, selectEnabled, onImport)
        }
    }
}

/**
 * Builds up to two small lines under the title: service plus cached-config marker, and the expiry
 * and traffic detail. If both are empty, it emits nothing.
 */
@Composable
private fun KeySupportingText(key: ClientKey, hasCachedConfig: Boolean, dimmed: Boolean = false) {
    // Сервис и отметка о кэшированном конфиге — в одну строку.
    val serviceLabel = key.resolvedServiceName()
    // buildList is inline, so the stringResource calls inside it run in this composable's scope.
    // The service part is added only for a non-blank resolved name. The parts are joined with " ·
    // ", so with both present they read "service · cached".
    val infoParts = buildList {
        serviceLabel.takeIf { it.isNotBlank() }?.let { add(stringResource(R.string.profile_key_service, it)) }
        if (hasCachedConfig) add(stringResource(R.string.profile_key_config_cached))
    }.joinToString(" · ")

    // Ниже — строка срока/трафика; если показывать нечего, блок не рисуется.
    infoParts.takeUnless { it.isBlank() }.let { supporting ->
        val detail = keyDetailLine(key)
        // With nothing added, infoParts is an empty string that takeUnless turns into null. If the
        // detail line is null too, this returns out of the whole composable and no Column is
        // emitted.
        if (supporting == null && detail == null) return
        // One colour serves both lines. isFrozenKey picks error, otherwise dimmed picks faded
        // onSurfaceVariant, otherwise plain onSurfaceVariant.
        val clr = if (key.isFrozenKey()) MaterialTheme.colorScheme.error else if (dimmed) MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f) else MaterialTheme.colorScheme.onSurfaceVariant
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            supporting?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = clr,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The detail line may wrap to two lines, while the service line is cut to one with an
            // ellipsis.
            detail?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = clr,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Строка срока/трафика ключа или null, если показывать нечего. */
@Composable
private fun keyDetailLine(key: ClientKey): String? {
    // A frozen key returns only its frozen line. Expiry and traffic parts are never added for it.
    if (key.isFrozenKey()) {
        // A blank frozenAt is treated the same as a missing one.
        val raw = key.frozenAt?.takeIf { it.isNotBlank() }
        // frozen_at «YYYY-MM-DDTHH:…» → DD.MM.YYYY; без даты — просто «Ключ заморожен».
        val date = raw?.let { formatFrozenAt(it) }
        // formatFrozenAt returns the raw text when it does not match, never null. So date is null
        // only when frozenAt is null or blank, and only then is the plain frozen text used.
        return if (date != null) {
            stringResource(R.string.profile_key_frozen_at, date)
        } else {
            stringResource(R.string.profile_key_frozen)
        }
    }
    // The parts are joined with ", ". Traffic takes at most one branch: unlimited (GB or dual key
    // with infinite traffic), then remaining of limit, then spent. A remaining part is added only
    // when both limitGb and remainingGb are non-null. Spent is shown only for a GB key with more
    // than zero bytes spent.
    val parts = buildList {
        // Дату показываем только у ключа с ограничением по времени.
        key.date?.let { d ->
            if (key.hasTimeLimit()) add(stringResource(R.string.profile_key_expires, d))
        }
        // Трафик: безлимит, остаток из лимита или потраченный объём.
        if (key.trafficInfinite && (key.isGbKey() || key.isDual())) add(stringResource(R.string.profile_key_traffic_unlimited))
        else if (key.hasTrafficLimit()) {
            val limit = key.limitGb()
            val rem = key.remainingGb()
            if (limit != null && rem != null) {
                add(stringResource(R.string.profile_key_traffic_remaining, ClientKey.formatGb(rem), ClientKey.formatGb(limit)))
            }
        } else if (key.isGbKey() && key.trafficSpentBytes > 0) add(stringResource(R.string.profile_key_traffic_spent, ClientKey.formatGb(key.spentGb())))
    }.joinToString(", ")
    // ifBlank turns an empty join into null, which lets KeySupportingText skip the detail line.
    return parts.ifBlank { null }
}

@Composable
private fun KeyTrailingAction(
    frozen: Boolean,
    isActive: Boolean,
    importing: Boolean,
    showSelect: Boolean,
    selectEnabled: Boolean,
    onImport: () -> Unit,
) {
    // The branches are checked in order, so a key being imported shows the spinner even if it is
    // also frozen or active. From KeyListItem, showSelect is true exactly when the first three are
    // false, so one branch always draws.
    when {
        importing -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        // Both chips are disabled with no-op clicks. Setting the disabled colours makes them show
        // their status container colours instead of the default faded look.
        frozen -> AssistChip(
            onClick = { }, enabled = false, label = { Text(stringResource(R.string.profile_key_unavailable)) },
            colors = AssistChipDefaults.assistChipColors(
                disabledContainerColor = MaterialTheme.colorScheme.errorContainer,
                disabledLabelColor = MaterialTheme.colorScheme.onErrorContainer,
            ),
        )
        isActive -> AssistChip(
            onClick = { }, enabled = false, label = { Text(stringResource(R.string.profile_key_active_short)) },
            colors = AssistChipDefaults.assistChipColors(
                disabledContainerColor = MaterialTheme.colorScheme.primaryContainer,
                disabledLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
            ),
        )
        // This button is disabled while the proxy is busy, and onImport is the row's closure that
        // passes its own key to importKey.
        showSelect -> TextButton(
            onClick =
            onImport, enabled = selectEnabled, modifier = Modifier.defaultMinSize(minHeight = 32.dp),
            contentPadding = PaddingValues(horizontal = Spacing.sm, vertical = 0.dp),
        ) { Text(stringResource(R.string.profile_key_use)) }
    }
}

// ISO-дата «YYYY-MM-DD…» → «DD.MM.YYYY»; иначе строка возвращается как есть.
private fun formatFrozenAt(raw: String): String {
    // substringBefore returns the whole string when there is no 'T'. So a bare date-only value is
    // also checked and converted.
    val datePart = raw.substringBefore('T')
    // matches needs the whole date part to fit the pattern. Any other text, such as one with
    // slashes, is returned unchanged.
    if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(datePart)) return raw
    val parts = datePart.split('-')
    // After the regex has matched, splitting on '-' gives exactly three parts.
    if (parts.size != 3) return raw
    // The destructuring takes year, month and day in the order they appear in the ISO text, then
    // rebuilds them as day.month.year.
    val (y, m, d) = parts
    return "$d.$m.$y"
}
