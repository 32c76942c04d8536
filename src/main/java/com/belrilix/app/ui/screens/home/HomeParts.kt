/*
 * Builds parts of the home screen: a circular start/stop button, a ticking uptime string, a split
 * tunnel chip and a one-time startup permission flow. heroKind folds the proxy phase into four
 * buckets, and ConnectionHero picks its colors, title and hint from that bucket, showing the
 * uptime from rememberProxyUptime only while Running. RequestStartupPermissions works in a fixed
 * order: the notification permission is settled first, and only then is the battery optimisation
 * prompt considered. That prompt is recorded in preferences before the settings screen opens, so a
 * later run finds the flag and skips it.
 */
package com.belrilix.app.ui.screens.home

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.text.format.DateUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.belrilix.app.R
import com.belrilix.app.domain.proxy.ProxyPhase
import com.belrilix.app.domain.proxy.ProxyStatus
import com.belrilix.app.ui.screens.settings.isIgnoringBatteryOptimizations
import com.belrilix.app.ui.screens.settings.openBatterySettings
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Connecting and Captcha share the Busy look; ConnectionHero tells them apart only in the title.
 * The when is exhaustive over ProxyPhase, so any new phase has to be mapped here.
 */
internal fun heroKind(status: ProxyStatus): HeroKind = when (status.phase) {
    ProxyPhase.Idle -> HeroKind.Idle
    ProxyPhase.Connecting, ProxyPhase.Captcha -> HeroKind.Busy
    ProxyPhase.Connected -> HeroKind.Running
    ProxyPhase.Error -> HeroKind.Error
}

/** Большая кнопка старта и остановки: надпись и подсказка следуют за фазой прокси. */
@Composable
fun ConnectionHero(
    status: ProxyStatus,
    uptimeText: String?,
    seasonalDecor: Boolean,
    onToggle: () -> Unit,
) {
    val kind = heroKind(status)
    val scheme = MaterialTheme.colorScheme
    // Each kind takes a container and content color pair from the theme; the content color reaches
    // the Texts inside through the Surface's contentColor.
    val (container, content) = when (kind) {
        HeroKind.Idle -> scheme.surfaceContainerHighest to scheme.onSurface
        HeroKind.Busy -> scheme.secondaryContainer to scheme.onSecondaryContainer
        HeroKind.Running -> scheme.primary to scheme.onPrimary
        HeroKind.Error -> scheme.errorContainer to scheme.onErrorContainer
    }
    val title = when (kind) {
        HeroKind.Idle -> stringResource(R.string.start_proxy)
        HeroKind.Busy -> stringResource(
            if (status.phase == ProxyPhase.Captcha) R.string.proxy_captcha_required else R.string.proxy_connecting,
        )
        HeroKind.Running -> stringResource(R.string.proxy_active)
        // The error title is the error message itself; a null error leaves the title empty, so
        // only the hint remains.
        HeroKind.Error -> status.error.orEmpty()
    }
    val hint = when (kind) {
        HeroKind.Idle -> stringResource(R.string.proxy_press_to_start)
        // Busy and Running show the same hint.
        HeroKind.Busy, HeroKind.Running -> stringResource(R.string.proxy_active_stop)
        HeroKind.Error -> stringResource(R.string.proxy_error_restart)
    }
    // The whole circle is the tap target, and onToggle is called in every kind, so the caller
    // decides whether a tap starts or stops.
    Surface(
        onClick = onToggle,
        shape = CircleShape,
        color = container,
        contentColor = content,
        modifier = Modifier.size(240.dp),
    ) {
        Column(
            Modifier.padding(Spacing.xxl),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
            // Uptime is ignored outside Running, even when a non-null string is passed.
            if (kind == HeroKind.Running && uptimeText != null) {
                Text(uptimeText, style = MaterialTheme.typography.headlineSmall)
            }
            Text(hint, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
    }
}

/** Время с [connectedSince], обновляется каждую секунду; null, пока соединения нет. */
@Composable
fun rememberProxyUptime(connectedSince: Long?): String? {
    // Returning before any remember means a null connectedSince composes no ticker, so the loop
    // below leaves composition and is cancelled when the connection ends.
    connectedSince ?: return null
    // Keyed on connectedSince so a new connection starts from a fresh clock reading.
    var now by remember(connectedSince) { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop restarts whenever connectedSince changes and runs only while this composable is in
    // composition.
    LaunchedEffect(connectedSince) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // Example: a start 65,500 ms before now gives 65 s after integer division, formatted as 01:05.
    // A clock set behind the start would give a negative value, which is clamped to 0.
    return DateUtils.formatElapsedTime(((now - connectedSince) / 1_000).coerceAtLeast(0))
}

/**
 * The label reflects the selected state; toggling is left to onClick.
 */
@Composable
fun SplitTunnelChip(selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Text(stringResource(if (selected) R.string.split_tunnel_status_on else R.string.split_tunnel_status_off))
        },
        modifier = modifier,
    )
}

/**
 * При первом показе: разрешение на уведомления (API 33+), затем один раз за всё время — запрос
 * на исключение из оптимизации батареи; показ запоминается в настройках.
 */
@Composable
fun RequestStartupPermissions(settingsViewModel: SettingsViewModel) {
    val context = LocalContext.current
    // Starts true below API 33, where there is no runtime notification permission, or when it is
    // already granted, so the request launches only when the permission is missing.
    // rememberSaveable keeps the flag across recreation so the request is not repeated after a
    // rotation.
    var notificationsAsked by rememberSaveable {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Set to true on any result, granted or denied, so a denial does not prompt again here.
        notificationsAsked = true
    }
    // Keyed on the flag: the first run launches the request and returns, then the result flips the
    // flag and restarts the effect into the battery step.
    LaunchedEffect(notificationsAsked) {
        if (!notificationsAsked) {
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return@LaunchedEffect
        }
        val prefs = settingsViewModel.prefs
        // Reads the stored flag once rather than collecting it.
        if (prefs.batteryPromptShownFlow.first()) return@LaunchedEffect
        // The flag is saved before the optimisation check, so the prompt counts as shown even when
        // the app is already exempt and no settings screen opens.
        prefs.setBatteryPromptShown()
        if (!isIgnoringBatteryOptimizations(context)) openBatterySettings(context, unrestricted = false)
    }
}
