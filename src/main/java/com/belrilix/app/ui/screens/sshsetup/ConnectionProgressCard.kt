/*
 * Renders a progress card for a three-stage connection sequence from one label string. The caller
 * passes the text of the current stage, and the composable rebuilds the ordered stage labels from
 * string resources and finds the passed label by exact text match. A label from another resource
 * or locale will not match. Stages before the match are drawn as done, the match as active, and
 * the rest as pending. The icon, tint, text color and accessibility state all come from the same
 * two flags.
 */
package com.belrilix.app.ui.screens.sshsetup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belrilix.app.R
import com.belrilix.app.ui.components.BusyProgressIndicator
import com.belrilix.app.ui.theme.Spacing
import kotlin.ranges.coerceAtLeast

/**
 * Карточка хода подключения: связь устанавливается → Вход по ключу → Проверка SSH.
 * Заголовок показывает текущий шаг, ниже — список этапов с их состоянием.
 */
@Composable
internal fun ConnectionProgressCard(step: String) {
    // The list order defines the progression. For example, if step equals the second label,
    // currentIndex is 1, so stage 0 is done, stage 1 is active and stage 2 is pending.
    val steps = listOf(
        stringResource(R.string.step_connecting),
        stringResource(R.string.step_auth),
        stringResource(R.string.step_ssh_check),
    )
    // Шаг, которого нет в списке (indexOf = -1), считается первым этапом.
    val currentIndex = steps.indexOf(step).coerceAtLeast(0)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(Spacing.xxl),
            verticalArrangement = Arrangement.spacedBy(Spacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The indicator is shown no matter which stage is current, since the card has no
            // finished or failed look of its own.
            BusyProgressIndicator()
            // The header shows step as given, even when it matches no stage, while the list below
            // then marks the first stage active.
            Text(
                step,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                // After the clamp, currentIndex is always in 0..2, so exactly one row is active,
                // and done and active never hold together for the same row.
                steps.forEachIndexed { i, s ->
                    val done = i < currentIndex
                    val active = i == currentIndex
                    // Текстовое состояние этапа для screen-reader'а, чтобы
                    // не полагаться только на иконку.
                    val stateText = stringResource(
                        if (done) R.string.setup_task_state_done
                        else if (active) R.string.setup_task_state_active
                        else R.string.setup_task_state_pending,
                    )
                    // The state text sits on the Row, so it covers both the icon and the label of
                    // the stage.
                    Row(
                        modifier = Modifier.semantics { stateDescription = stateText },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // This when follows the same done, active, pending order as stateText and
                        // the icon below, so a new state must be added to all three.
                        val iconTint = when {
                            done -> MaterialTheme.colorScheme.primary
                            active -> MaterialTheme.colorScheme.secondary
                            else -> MaterialTheme.colorScheme.outline
                        }
                        Icon(
                            painter = painterResource(
                                when {
                                    done -> R.drawable.check_circle_24px
                                    active -> R.drawable.radio_button_checked_24px
                                    else -> R.drawable.radio_button_unchecked_24px
                                },
                            ),
                            // stateDescription уже задан у Row.
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = iconTint,
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        // Done and active stages share full-contrast text and only pending ones
                        // are dimmed, so done and active are told apart only by icon and tint.
                        val textColor = if (active || done) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        }
                        Text(
                            text = s,
                            color = textColor,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}
