/*
 * Shows a modal bottom sheet for a finished share link, with a title naming the user, protocol
 * badges, a description, a QR code when the link is short enough, and buttons to copy or send the
 * link. The sheet state allows only Hidden and Expanded. The QR code scales and fades in once
 * after it first appears, unless reduced motion is on. Both buttons act on the same result.link,
 * and closing the sheet is passed back to the caller through onDismiss.
 */
package com.belrilix.app.ui.screens.share

import android.content.Intent
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belrilix.app.R
import com.belrilix.app.data.HapticUtil
import com.belrilix.app.data.share.ShareInfo
import com.belrilix.app.ui.components.ProtocolPills
import com.belrilix.app.ui.components.QrCode
import com.belrilix.app.ui.theme.LocalReducedMotion
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.ui.util.copyToClipboard
import com.belrilix.app.viewmodel.share.ShareResult

/**
 * Longest link, in characters, that still gets a QR code. A 1200-character link shows one, while a
 * 1201-character link shows none, leaving the padded Box empty and only the copy and share
 * buttons.
 */
private const val QR_MAX_CHARS = 1200

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareResultSheet(
    result: ShareResult,
    shareInfo: ShareInfo?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // When true, animDone is already true on the first frame, so the QR code is drawn at full
    // scale and opacity without any transition.
    val reduced = LocalReducedMotion.current
    // Без промежуточного состояния — шит раскрывается сразу полностью.
    val sheetState = rememberBottomSheetState(
        SheetValue.Hidden,
        setOf(SheetValue.Hidden, SheetValue.Expanded),
    )

    // Zero insets let the sheet reach under the system bars, so the column below adds
    // navigationBarsPadding itself to keep the buttons above the navigation bar.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        // Scrolling keeps the buttons reachable when the content is taller than the sheet can
        // grow, for example on a short landscape screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.xxl)
                .navigationBarsPadding()
                .padding(bottom = Spacing.lg), // Расстояние от самого низа экрана
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── Заголовок с именем ───────────────────────────────
            Text(
                text = stringResource(R.string.share_result_title, result.userName),
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
            )

            // ── Бейджи с конфигом ────────────────────────────────
            val hasObfuscation = shareInfo?.let { info ->
                info.obfProfile.isNotEmpty() && info.obfProfile != "none"
            } == true
            ProtocolPills(isWg = result.isWg, hasObfuscation = hasObfuscation)

            // ── Описание ─────────────────────────────────────────
            Text(
                text = stringResource(R.string.share_result_desc),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )

            // ── QR-код ───────────────────────────────────────────

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = Spacing.sm),
                contentAlignment = Alignment.Center,
            ) {
                // Both animations and their remembered flag live inside this branch, so they start
                // from scratch whenever the branch enters composition.
                if (result.link.length <= QR_MAX_CHARS) {
                    // The flag starts false so the first frame uses the start targets 0.85 and 0;
                    // the effect flips it after that frame, and the two animations then run
                    // towards 1. If the flag began true, the targets would already be final and
                    // nothing would animate.
                    var animStarted by remember { mutableStateOf(false) }
                    LaunchedEffect(Unit) { animStarted = true }
                    val animDone = reduced || animStarted
                    // The medium-bouncy spring briefly overshoots past 1 before settling, so the
                    // code visibly pops in.
                    val qrScale by animateFloatAsState(
                        targetValue = if (animDone) 1f else 0.85f,
                        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
                        label = "qr_scale",
                    )
                    // Opacity uses the default animation spec, so it fades without the bounce that
                    // the scale has.
                    val qrAlpha by animateFloatAsState(
                        targetValue = if (animDone) 1f else 0f,
                        label = "qr_alpha",
                    )
                    QrCode(
                        data = result.link,
                        contentDescription = stringResource(R.string.share_result_qr),
                        modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth().graphicsLayer {
                            // The animated values are read inside the graphicsLayer block, so each
                            // frame only updates the layer instead of recomposing QrCode; the
                            // scale works about the layer centre, within the 320 dp width cap.
                            scaleX = qrScale
                            scaleY = qrScale
                            alpha = qrAlpha
                        },
                    )
                }
            }

            // ── Кнопки действий (копировать, поделиться) ───────────
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.lg),
                verticalAlignment = Alignment.Top,
            ) {
                // Each action button plays the click haptic first and then does its work with the
                // same link.
                FilledTonalIconButton(
                    onClick = {
                        HapticUtil.perform(context, HapticUtil.Pattern.CLICK)
                        copyToClipboard(context, "belrilix link", result.link, sensitive = true)
                    },
                    modifier = Modifier.size(56.dp),
                ) {
                    Icon(Icons.Outlined.ContentCopy, contentDescription = stringResource(R.string.copy))
                }

                // Sends the link as plain text through the system chooser with no title, letting
                // the user pick the target app.
                FilledIconButton(
                    onClick = {
                        HapticUtil.perform(context, HapticUtil.Pattern.CLICK)
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            // A plain-text type with EXTRA_TEXT lets any app that accepts shared
                            // text receive the link.
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, result.link)
                        }
                        context.startActivity(Intent.createChooser(intent, null))
                    },
                    modifier = Modifier.size(56.dp),
                ) {
                    Icon(Icons.Outlined.Share, contentDescription = stringResource(R.string.share_result_share))
                }
            }
        }
    }
}
