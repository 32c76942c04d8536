/*
 * Hosts the app's Compose UI and routes incoming intents to in-app buses. On creation it keeps the
 * splash screen up until settings finish loading, passes the launching intent to the support and
 * credentials buses, and renders AppRoot under a theme built from the settings flows. Lifecycle
 * callbacks tell the proxy view model when the app returns to the foreground and when metrics are
 * on screen. onNewIntent sends later intents through the same delivery path, and each delivery
 * strips the data or extras it used so the intent is acted on once.
 */
package com.belrilix.app

import android.Manifest
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.data.HapticUtil
import com.belrilix.app.data.share.CredentialsDeepLink
import com.belrilix.app.domain.share.CredentialsDeepLinkBus
import com.belrilix.app.domain.support.SupportNotifier
import com.belrilix.app.domain.support.SupportOpenBus
import com.belrilix.app.ui.theme.BelriLixTheme
import com.belrilix.app.viewmodel.proxy.ProxyViewModel
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class MainActivity : ComponentActivity() {
    private val settingsViewModel: SettingsViewModel by viewModel()
    private val proxyViewModel: ProxyViewModel by viewModel()
    private val supportOpenBus: SupportOpenBus by inject()
    private val credentialsDeepLinkBus: CredentialsDeepLinkBus by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        // The splash stays until isInitialized turns true; if it never does, the splash is never
        // dismissed.
        splashScreen.setKeepOnScreenCondition { !settingsViewModel.isInitialized.value }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            )
        }

        // Skipped when restoring saved state, since the recreated activity's intent was already
        // delivered on first creation.
        if (savedInstanceState == null) deliverIntent(intent)

        HapticUtil.perform(this, HapticUtil.Pattern.LAUNCH)

        enableEdgeToEdge()

        setContent {
            val isDynamicTheme by settingsViewModel.dynamicTheme.collectAsStateWithLifecycle()
            val themeMode by settingsViewModel.themeMode.collectAsStateWithLifecycle()

            // Only the exact strings "light" and "dark" force a mode; any other value follows the
            // system setting.
            val isDarkTheme =
                when (themeMode) {
                    "light" -> false
                    "dark" -> true
                    else -> isSystemInDarkTheme()
                }

            BelriLixTheme(darkTheme = isDarkTheme, dynamicColor = isDynamicTheme) {
                AppRoot()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // VpnService.prepare returns null when the app already holds VPN consent, so the lambda
        // reports true exactly in that case.
        proxyViewModel.onForeground(hasVpnPermission = { VpnService.prepare(this) == null })
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so metrics count as visible only while the activity is started.
        proxyViewModel.setMetricsVisible(true)
    }

    override fun onStop() {
        super.onStop()
        proxyViewModel.setMetricsVisible(false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so later getIntent calls return this intent rather than the launch one.
        setIntent(intent)
        deliverIntent(intent)
    }

    private fun deliverIntent(intent: Intent?) {
        deliverSupportIntent(intent)
        deliverCredentialsDeepLink(intent)
    }

    private fun deliverCredentialsDeepLink(intent: Intent?) {
        intent ?: return
        val parsed = CredentialsDeepLink.parse(intent.data) ?: return
        credentialsDeepLinkBus.offer(parsed)
        // Сбрасываем intent.data, чтобы ссылка не сработала повторно.
        intent.data = null
    }

    private fun deliverSupportIntent(intent: Intent?) {
        intent ?: return
        // The -1 default means a missing extra fails the <= 0 check, and nothing is offered.
        val ticketId = intent.getIntExtra(SupportNotifier.EXTRA_TICKET_ID, -1)
        if (ticketId <= 0) return
        // A missing subject becomes an empty string.
        val subject = intent.getStringExtra(SupportNotifier.EXTRA_TICKET_SUBJECT).orEmpty()
        supportOpenBus.offer(ticketId, subject)
        // Убираем extras, чтобы тикет не открылся повторно.
        intent.removeExtra(SupportNotifier.EXTRA_TICKET_ID)
        intent.removeExtra(SupportNotifier.EXTRA_TICKET_SUBJECT)
    }
}
