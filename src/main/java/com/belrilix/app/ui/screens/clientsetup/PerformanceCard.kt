/*
 * Renders the performance settings section as a labeled card of sliders for threads, streams per
 * credential, connect timeout and, optionally, WB threads. Values arrive from the caller and every
 * change goes back through callbacks, so the card holds no state of its own. Each slider is drawn
 * by the private SliderRow, which passes its range, enabled flag and onTick on to
 * SettingsSliderRow. performanceLocked disables the threads, streams and WB sliders but leaves the
 * timeout slider usable.
 */
package com.belrilix.app.ui.screens.clientsetup

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.belrilix.app.R
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.ui.components.SectionLabel
import com.belrilix.app.ui.components.SettingsCard
import com.belrilix.app.ui.components.SettingsFieldSlot
import com.belrilix.app.ui.components.SettingsSliderRow
import com.belrilix.app.ui.theme.Spacing
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Чистое отображение производительности — слайдеры потоков, стримов на креды
 * и таймаута подключения. Здесь только показ + лок ползунков при пресете.
 */
@Composable
fun PerformanceCard(
    threads: Float,
    onThreads: (Float) -> Unit,
    streamsPerCred: Float,
    onStreamsPerCred: (Float) -> Unit,
    onTick: () -> Unit,
    performanceLocked: Boolean = false,
    connectTimeoutSec: Int = 0,
    autoConnectTimeoutSec: Int = 30,
    onConnectTimeout: (Int) -> Unit = {},
    threadsWb: Int = 0,
    onThreadsWb: (Int) -> Unit = {},
    showThreadsWb: Boolean = false,
) {
    SectionLabel(stringResource(R.string.client_section_performance))
    SettingsCard {
        SettingsFieldSlot {
            // Range 1..128; the label shows the rounded value (7.6 reads as 8), while onThreads
            // receives the raw float unrounded.
            SliderRow(
                stringResource(R.string.threads_format, threads.roundToInt()),
                stringResource(R.string.threads_recommendation),
                threads, 1f..128f, onThreads, onTick, enabled = !performanceLocked,
            )
        }
        SettingsFieldSlot {
            // Same pattern as threads with a 1..50 range; rounding applies only to the label text.
            SliderRow(
                stringResource(R.string.streams_per_cred_format, streamsPerCred.roundToInt()),
                stringResource(R.string.streams_per_cred_recommendation),
                streamsPerCred, 1f..50f, onStreamsPerCred, onTick, enabled = !performanceLocked,
            )
        }
        // Таймаут подключения. Рисуем всегда и не лочим пресетом; 0 — авто,
        // значения меньше 5 секунд сбрасываются в авто.
        SettingsFieldSlot {
            // Clamping keeps the thumb inside the slider even if the stored value is out of range;
            // a negative value becomes 0 and so displays as auto.
            val secs = connectTimeoutSec.coerceIn(0, ClientConfig.MAX_CONNECT_TIMEOUT_SEC)
            // onChange rounds the drag position, reports 0 for anything below
            // MIN_CONNECT_TIMEOUT_SEC and caps the rest at the maximum, so the stored value is
            // either 0 or within MIN..MAX.
            SliderRow(
                label = if (secs <= 0) {
                    // In auto mode the label shows autoConnectTimeoutSec, the timeout that applies
                    // when the setting is 0.
                    stringResource(R.string.core_timeout_auto, autoConnectTimeoutSec)
                } else {
                    stringResource(R.string.core_timeout_format, secs)
                },
                hint = stringResource(R.string.core_timeout_desc),
                position = secs.toFloat(),
                range = 0f..ClientConfig.MAX_CONNECT_TIMEOUT_SEC.toFloat(),
                onChange = { v ->
                    val s = v.roundToInt()
                    onConnectTimeout(if (s < ClientConfig.MIN_CONNECT_TIMEOUT_SEC) 0 else s.coerceAtMost(ClientConfig.MAX_CONNECT_TIMEOUT_SEC))
                },
                onTick = onTick,
                enabled = true,
            )
        }
        // Потоки WB — показываем только при showThreadsWb; лочится пресетом.
        if (showThreadsWb) {
            SettingsFieldSlot {
                // The thumb position is clamped to 0..18 but the label uses the raw threadsWb, so
                // a value of 25 reads as 25 with the thumb at 18; zero or negative shows the
                // default label.
                SliderRow(
                    label = if (threadsWb <= 0) stringResource(R.string.threads_wb_default)
                            else stringResource(R.string.threads_wb_format, threadsWb),
                    hint = stringResource(R.string.threads_wb_hint),
                    position = threadsWb.coerceIn(0, 18).toFloat(),
                    range = 0f..18f,
                    onChange = { onThreadsWb(it.roundToInt()) },
                    onTick = onTick,
                    enabled = !performanceLocked,
                )
            }
        }
        // Explains why the sliders above are disabled; shown only while a preset holds them.
        if (performanceLocked) {
            Text(
                stringResource(R.string.performance_preset_locked_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = Spacing.md, vertical = Spacing.sm),
            )
        }
    }
}

/**
 * Слайдер с подписью [label]. Смена целого значения вызывает [onTick].
 */
@Composable
private fun SliderRow(
    label: String,
    hint: String,
    position: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
    onTick: () -> Unit,
    enabled: Boolean = true,
) {
    // SettingsSliderRow takes onChange before range, so the order differs from this function's
    // parameters.
    SettingsSliderRow(label, hint, position, onChange, range, enabled = enabled, onTick = onTick)
}
