/*
 * Shows the About settings screen: a collapsing large top bar over a scrollable column whose width
 * is capped, holding a logo header with the version and description, then two rows that open
 * external URLs. AboutScreen reads both URLs from string resources and the developer-mode flag
 * from SettingsViewModel, and counts logo taps in local state. AboutHero only renders the header
 * and passes logo clicks back up. Both link rows go through open, which plays a selection haptic
 * and starts an ACTION_VIEW intent, discarding any failure.
 */
package com.belrilix.app.ui.screens.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.data.HapticUtil
import com.belrilix.app.ui.components.SectionLabel
import com.belrilix.app.ui.components.SettingsBackButton
import com.belrilix.app.ui.components.SettingsEntryRow
import com.belrilix.app.ui.components.SettingsGroup
import com.belrilix.app.ui.components.SettingsGroupItem
import com.belrilix.app.ui.components.settingsContentMaxWidth
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.settings.SettingsViewModel

/*
    О приложении: версия, краткое описание и ссылки на связанные
    сервисы. Содержимое ограничено по ширине и центрировано.
*/
@Composable
fun AboutScreen(
    settingsViewModel: SettingsViewModel,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val tgChannelUrl = stringResource(R.string.tg_channel_url)
    val cabinetUrl = stringResource(R.string.personal_cabinet_url)
    val appVersion = rememberAppVersion()
    // exitUntilCollapsedScrollBehavior shrinks the large bar as content scrolls up and expands it
    // only once the content is back at its top. The Scaffold's nestedScroll modifier feeds it the
    // column's scroll deltas, so removing either one leaves the bar fixed at full height.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // Collected with lifecycle awareness, so the flag updates only while the screen is at least
    // STARTED. It gates the tap counter below.
    val developerModeRevealed by settingsViewModel.developerModeRevealed
        .collectAsStateWithLifecycle()
    // The tap count lives only in composition memory through remember. It starts again at 0
    // whenever the screen re-enters composition and is not saved across configuration changes. No
    // other code resets it.
    var logoTaps by remember { mutableIntStateOf(0) }

    // Zero contentWindowInsets keeps Scaffold from adding system-bar insets to innerPadding.
    // innerPadding below therefore reserves the top bar's space.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            LargeFlexibleTopAppBar(
                title = { Text(stringResource(R.string.settings_about)) },
                navigationIcon = { SettingsBackButton(onBack) },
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
            // fillMaxWidth after widthIn lets the column take the full width up to
            // settingsContentMaxWidth. On wider screens the outer column's CenterHorizontally
            // centers it, while its items stay start-aligned and separated by Spacing.lg.
            Column(
                modifier = Modifier
                    .widthIn(max = settingsContentMaxWidth)
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.lg, vertical = Spacing.md),
                verticalArrangement = Arrangement.spacedBy(Spacing.lg),
                horizontalAlignment = Alignment.Start,
            ) {
                // Trace: taps one to four each add 1 and play a click haptic. The fifth tap makes
                // logoTaps 5 and enters the unlock branch. While developerModeRevealed is true the
                // lambda returns before counting, so taps after the reveal give no haptic and
                // leave the count unchanged.
                AboutHero(
                    appVersion = appVersion,
                    // Пять нажатий на логотип открывают режим разработчика
                    onLogoClick = {
                        if (developerModeRevealed) return@AboutHero
                        logoTaps += 1
                        HapticUtil.perform(context, HapticUtil.Pattern.CLICK)
                        if (logoTaps >= 5) {
                            settingsViewModel.revealDeveloperMode()
                            HapticUtil.perform(context, HapticUtil.Pattern.SUCCESS)
                            // context.getString is used here because stringResource is
                            // composable-only and cannot be called inside this click lambda.
                            Toast.makeText(
                                context,
                                context.getString(R.string.developer_mode_unlocked),
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    },
                )

                SectionLabel(stringResource(R.string.about_links))
                SettingsGroup {
                    SettingsGroupItem(0, 2) {
                        // The subtitle shows only the host when the cabinet URL parses with one,
                        // such as a full https link. A string in which Uri.parse finds no host,
                        // such as one without a scheme, is shown whole. The channel row below
                        // always shows its full URL.
                        SettingsEntryRow(
                            icon = R.drawable.person_24px,
                            title = stringResource(R.string.personal_cabinet),
                            subtitle = Uri.parse(cabinetUrl).host ?: cabinetUrl,
                            trailing = R.drawable.open_in_new_24px,
                            tint = MaterialTheme.colorScheme.primary,
                            onClick = { open(context, cabinetUrl) },
                        )
                    }
                    SettingsGroupItem(1, 2) {
                        SettingsEntryRow(
                            icon = R.drawable.public_24px,
                            title = stringResource(R.string.tg_channel),
                            subtitle = tgChannelUrl,
                            trailing = R.drawable.open_in_new_24px,
                            tint = MaterialTheme.colorScheme.primary,
                            onClick = { open(context, tgChannelUrl) },
                        )
                    }
                }
            }
        }
    }
}

private fun open(context: Context, url: String) {
    // The haptic plays before the launch attempt, so the tap is felt even when no activity can be
    // started.
    HapticUtil.perform(context, HapticUtil.Pattern.SELECTION)
    // runCatching discards any exception from the launch, such as ActivityNotFoundException when
    // nothing handles the URL. A failed open is therefore silent and does not crash the screen.
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // A context that is not an Activity, for example a wrapper around one, must add
        // FLAG_ACTIVITY_NEW_TASK before startActivity. An Activity context launches into its own
        // task without it.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

/**
 * A stateless header: it holds no tap logic and hands onLogoClick straight to the logo's Surface,
 * so the counting stays in AboutScreen.
 */
@Composable
private fun AboutHero(appVersion: String, onLogoClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = Spacing.md, bottom = Spacing.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Passing onClick to Surface makes the whole 112 dp circle the tap target, with its ripple
        // clipped to CircleShape.
        Surface(
            onClick = onLogoClick,
            modifier = Modifier.size(112.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceContainerHighest,
        ) {
            // 22 dp of padding on each side leaves the icon a 68 dp square (112 − 2 × 22) inside
            // the circle. The tint recolors it to the theme primary, and the null
            // contentDescription gives the image no spoken label of its own.
            Image(
                painter = painterResource(R.drawable.ic_notification_support),
                contentDescription = null,
                modifier = Modifier
                    .padding(22.dp)
                    .fillMaxSize(),
                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary),
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.turn_proxy_title),
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(8.dp))
        Surface(
            shape = CircleShape,
            color = MaterialTheme.colorScheme.secondaryContainer,
        ) {
            // Prefixes v to the version string, so "1.4.2" renders as v1.4.2, set in monospace
            // inside a pill-shaped chip.
            Text(
                text = "v$appVersion",
                modifier = Modifier.padding(horizontal = Spacing.md, vertical = Spacing.xs),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.labelMedium.copy(fontFamily = FontFamily.Monospace),
            )
        }
        Spacer(Modifier.height(16.dp))
        // TextAlign.Center centers each wrapped line of the description. The column's
        // CenterHorizontally only centers the text block as a whole.
        Text(
            stringResource(R.string.about_description),
            modifier = Modifier.padding(horizontal = Spacing.sm),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}
