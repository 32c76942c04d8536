package com.belrilix.app.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.data.config.ThemeMode
import com.belrilix.app.ui.components.SectionLabel
import com.belrilix.app.ui.components.SettingsCard
import com.belrilix.app.ui.components.SettingsControlLabel
import com.belrilix.app.ui.components.SettingsEntryRow
import com.belrilix.app.ui.components.SettingsFieldSlot
import com.belrilix.app.ui.components.SettingsGroup
import com.belrilix.app.ui.components.SettingsGroupItem
import com.belrilix.app.ui.components.SettingsRowDivider
import com.belrilix.app.ui.components.SettingsSwitchRow
import com.belrilix.app.viewmodel.settings.BackupEvent
import com.belrilix.app.viewmodel.settings.RestoreFailReason
import com.belrilix.app.viewmodel.settings.SettingsViewModel

/**
 * Настройки приложения: оформление, подключение, подсказки, резервная копия и сброс.
 */
@Composable
fun AppScreen(settingsViewModel: SettingsViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val themeMode by settingsViewModel.themeMode.collectAsStateWithLifecycle()
    val dynamicTheme by settingsViewModel.dynamicTheme.collectAsStateWithLifecycle()
    val seasonalDecor by settingsViewModel.seasonalDecor.collectAsStateWithLifecycle()
    val autoConnect by settingsViewModel.autoConnect.collectAsStateWithLifecycle()
    val hotspotProxy by settingsViewModel.hotspotProxy.collectAsStateWithLifecycle()
    val restartServerOnSwitch by settingsViewModel.restartServerOnSwitch.collectAsStateWithLifecycle()
    val suppressUpdatePrompt by settingsViewModel.suppressUpdatePrompt.collectAsStateWithLifecycle()
    val suppressTgPrompt by settingsViewModel.suppressTgPrompt.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // Состояние оптимизации батареи перечитывается при каждом возвращении на экран.
    var batteryUnrestricted by remember { mutableStateOf(isIgnoringBatteryOptimizations(context)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) batteryUnrestricted = isIgnoringBatteryOptimizations(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        BatteryOptimizationObserverDisposable(lifecycleOwner, observer)
    }

    // Экспорт: сначала пароль, затем файл. Восстановление: сначала файл, затем пароль.
    var exportPassword by remember { mutableStateOf<String?>(null) }
    var askExportPassword by remember { mutableStateOf(false) }
    val restoreBackup = rememberRestoreBackup(settingsViewModel)
    var askReset by remember { mutableStateOf(false) }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        val password = exportPassword
        exportPassword = null
        if (uri != null && password != null) settingsViewModel.exportBackup(uri, password)
    }
    BackupEventsSnackbar(settingsViewModel, snackbarHostState)

    SettingsPage(
        title = stringResource(R.string.settings_app),
        onBack = onBack,
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) {
        SectionLabel(stringResource(R.string.app_section_interface))
        SettingsCard {
            SettingsFieldSlot {
                SettingsControlLabel(stringResource(R.string.theme_mode_title))
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    ThemeMode.VALUES.forEachIndexed { index, mode ->
                        SegmentedButton(
                            selected = themeMode == mode,
                            onClick = { settingsViewModel.setThemeMode(mode) },
                            shape = SegmentedButtonDefaults.itemShape(index = index, count = ThemeMode.VALUES.size),
                            label = { Text(stringResource(themeModeLabel(mode))) },
                        )
                    }
                }
            }
            SettingsRowDivider()
            SettingsSwitchRow(
                title = stringResource(R.string.dynamic_theme_title),
                description = stringResource(R.string.dynamic_theme_desc),
                checked = dynamicTheme,
                onCheckedChange = settingsViewModel::setDynamicTheme,
            )
            SettingsRowDivider()
            SettingsSwitchRow(
                title = stringResource(R.string.seasonal_decor_title),
                description = stringResource(R.string.seasonal_decor_desc),
                checked = seasonalDecor,
                onCheckedChange = settingsViewModel::setSeasonalDecor,
            )
        }

        SectionLabel(stringResource(R.string.app_section_connection))
        SettingsCard {
            SettingsSwitchRow(
                title = stringResource(R.string.auto_connect_title),
                description = stringResource(R.string.auto_connect_desc),
                checked = autoConnect,
                onCheckedChange = settingsViewModel::setAutoConnect,
            )
            SettingsRowDivider()
            SettingsSwitchRow(
                title = stringResource(R.string.hotspot_proxy),
                description = stringResource(R.string.hotspot_proxy_desc),
                checked = hotspotProxy,
                onCheckedChange = settingsViewModel::setHotspotProxyEnabled,
            )
            SettingsRowDivider()
            SettingsSwitchRow(
                title = stringResource(R.string.restart_server_on_switch),
                description = stringResource(R.string.restart_server_on_switch_desc),
                checked = restartServerOnSwitch,
                onCheckedChange = settingsViewModel::setRestartServerOnSwitch,
            )
        }
        SettingsGroup {
            SettingsGroupItem(0, 1) {
                SettingsEntryRow(
                    icon = R.drawable.eco_24px,
                    title = stringResource(R.string.battery_opt_title),
                    subtitle = stringResource(
                        if (batteryUnrestricted) R.string.battery_opt_off else R.string.battery_opt_on
                    ),
                    onClick = { openBatterySettings(context, batteryUnrestricted) },
                )
            }
        }

        SectionLabel(stringResource(R.string.app_section_prompts))
        SettingsCard {
            SettingsSwitchRow(
                title = stringResource(R.string.suppress_update_prompt_title),
                description = stringResource(R.string.suppress_update_prompt_desc),
                checked = suppressUpdatePrompt,
                onCheckedChange = settingsViewModel::setSuppressUpdatePrompt,
            )
            SettingsRowDivider()
            SettingsSwitchRow(
                title = stringResource(R.string.suppress_tg_prompt_title),
                description = stringResource(R.string.suppress_tg_prompt_desc),
                checked = suppressTgPrompt,
                onCheckedChange = settingsViewModel::setSuppressTgPrompt,
            )
        }

        SectionLabel(stringResource(R.string.app_section_backup))
        SettingsGroup {
            SettingsGroupItem(0, 2) {
                SettingsEntryRow(
                    icon = R.drawable.cloud_download_24px,
                    title = stringResource(R.string.backup_export_title),
                    subtitle = stringResource(R.string.backup_export_desc),
                    onClick = { askExportPassword = true },
                )
            }
            SettingsGroupItem(1, 2) {
                SettingsEntryRow(
                    icon = R.drawable.archive_24px,
                    title = stringResource(R.string.backup_restore_title),
                    subtitle = stringResource(R.string.backup_restore_warning),
                    onClick = restoreBackup,
                )
            }
        }

        SectionLabel(stringResource(R.string.app_section_reset))
        SettingsGroup {
            SettingsGroupItem(0, 1) {
                SettingsEntryRow(
                    icon = R.drawable.restart_alt_24px,
                    title = stringResource(R.string.reset_app_settings_title),
                    subtitle = stringResource(R.string.reset_app_settings_desc),
                    onClick = { askReset = true },
                )
            }
        }
    }

    if (askExportPassword) {
        BackupPasswordDialog(
            title = stringResource(R.string.backup_export_title),
            confirmLabel = stringResource(R.string.backup_export_action),
            withConfirmation = true,
            onDismiss = { askExportPassword = false },
            onConfirm = { password ->
                askExportPassword = false
                exportPassword = password
                exportLauncher.launch(BACKUP_FILE_NAME)
            },
        )
    }
    if (askReset) {
        AlertDialog(
            onDismissRequest = { askReset = false },
            title = { Text(stringResource(R.string.reset_app_settings_title)) },
            text = { Text(stringResource(R.string.reset_app_settings_desc)) },
            confirmButton = {
                TextButton(onClick = {
                    askReset = false
                    settingsViewModel.resetAppSettings()
                }) { Text(stringResource(R.string.reset)) }
            },
            dismissButton = {
                TextButton(onClick = { askReset = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/** Восстановление: сначала файл, затем пароль. Возвращает запуск выбора файла. */
@Composable
internal fun rememberRestoreBackup(settingsViewModel: SettingsViewModel): () -> Unit {
    var restoreUri by remember { mutableStateOf<Uri?>(null) }
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        restoreUri = uri
    }
    restoreUri?.let { uri ->
        BackupPasswordDialog(
            title = stringResource(R.string.backup_restore_title),
            confirmLabel = stringResource(R.string.backup_restore_action),
            withConfirmation = false,
            onDismiss = { restoreUri = null },
            onConfirm = { password ->
                restoreUri = null
                settingsViewModel.restoreBackup(uri, password)
            },
        )
    }
    return { restoreLauncher.launch(arrayOf("*/*")) }
}

/** Итоги экспорта и восстановления — сообщениями в [snackbarHostState]. */
@Composable
internal fun BackupEventsSnackbar(settingsViewModel: SettingsViewModel, snackbarHostState: SnackbarHostState) {
    val context = LocalContext.current
    LaunchedEffect(settingsViewModel) {
        settingsViewModel.backupEvents.collect { event ->
            snackbarHostState.showSnackbar(backupMessage(context, event))
        }
    }
}

/** Пароль бэкапа; при экспорте — с повтором. Пустой пароль и несовпадение показываются под полем. */
@Composable
private fun BackupPasswordDialog(
    title: String,
    confirmLabel: String,
    withConfirmation: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<Int?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                if (!withConfirmation) Text(stringResource(R.string.backup_restore_warning))
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it; error = null },
                    label = { Text(stringResource(R.string.backup_password_label)) },
                    supportingText = { Text(stringResource(error ?: R.string.backup_password_hint)) },
                    isError = error != null,
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                if (withConfirmation) {
                    OutlinedTextField(
                        value = confirmation,
                        onValueChange = { confirmation = it; error = null },
                        label = { Text(stringResource(R.string.backup_password_confirm_label)) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                error = when {
                    password.isEmpty() -> R.string.backup_password_empty
                    withConfirmation && password != confirmation -> R.string.backup_password_mismatch
                    else -> null
                }
                if (error == null) onConfirm(password)
            }) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

private fun backupMessage(context: Context, event: BackupEvent): String = when (event) {
    is BackupEvent.ExportSuccess -> context.getString(R.string.backup_export_ok)
    is BackupEvent.ExportFailed -> context.getString(R.string.backup_export_fail)
    is BackupEvent.RestoreSuccess -> context.getString(R.string.backup_restore_ok, event.count)
    is BackupEvent.RestoreFailed -> context.getString(
        when (event.reason) {
            RestoreFailReason.BAD_PASSWORD -> R.string.backup_restore_bad_password
            RestoreFailReason.BAD_FILE -> R.string.backup_restore_bad_file
            RestoreFailReason.IO -> R.string.backup_restore_fail
        }
    )
}

private fun themeModeLabel(mode: String): Int = when (mode) {
    ThemeMode.LIGHT -> R.string.theme_mode_light
    ThemeMode.DARK -> R.string.theme_mode_dark
    else -> R.string.theme_mode_system
}

internal fun isIgnoringBatteryOptimizations(context: Context): Boolean =
    context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true

/** Открывает запрос на снятие ограничений или, если они уже сняты, общий список исключений. */
internal fun openBatterySettings(context: Context, unrestricted: Boolean) {
    val intent = if (unrestricted) {
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    } else {
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName))
    }
    runCatching { context.startActivity(intent) }
}

private const val BACKUP_FILE_NAME = "belrilix-backup.bin"
