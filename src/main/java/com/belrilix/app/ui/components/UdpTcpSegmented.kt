/*
 * Renders a labeled two-segment UDP/TCP picker that holds no selection state of its own, so a tap
 * shows up only once the caller updates tcp in response to onTcp. Both segments send clicks
 * through pick, which drops taps on the transport already selected.
 */
package com.belrilix.app.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.belrilix.app.data.HapticUtil
import com.belrilix.app.ui.theme.Spacing

/**
 * Transport selector: UDP (always selectable) / TCP.
 *
 * When TCP can't be selected, it becomes a disabled segment and the [tcpDisabledReason]
 * hint is shown below the row and exposed as the segment's state description.
 */
@Composable
fun UdpTcpSegmented(
    tcp: Boolean,
    onTcp: (Boolean) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    tcpDisabledReason: String? = null,
) {
    // Read during composition because pick is a plain function called from click lambdas, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsControlLabel(label)

        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Selected exactly when tcp is false, so one of the two segments is always marked;
            // index 0 of count 2 gives the leading shape.
            SegmentedButton(
                selected = !tcp,
                onClick = { pick(context, false, tcp, onTcp) },
                shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                label = { Text("UDP") },
            )
            // A non-null reason both disables this segment and becomes its stateDescription, so
            // accessibility services report the hint with the segment.
            SegmentedButton(
                selected = tcp,
                onClick = { pick(context, true, tcp, onTcp) },
                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                enabled = tcpDisabledReason == null,
                label = { Text("TCP") },
                modifier = tcpDisabledReason?.let { Modifier.semantics { stateDescription = it } }
                    ?: Modifier,
            )
        }
        // Same condition that disables TCP, so the visible hint appears only while the segment is
        // disabled.
        if (tcpDisabledReason != null) {
            Text(
                tcpDisabledReason,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// Ignores re-selecting the current transport; otherwise gives haptic feedback and reports the choice.
private fun pick(
    context: Context,
    asTcp: Boolean,
    current: Boolean,
    onTcp: (Boolean) -> Unit,
) {
    // For example, tapping UDP while tcp is false gives asTcp false equal to current false, so
    // neither the haptic nor onTcp runs.
    if (asTcp == current) return
    // The same TOGGLE_ON pattern plays for either direction, before the caller is notified.
    HapticUtil.perform(context, HapticUtil.Pattern.TOGGLE_ON)
    onTcp(asTcp)
}
