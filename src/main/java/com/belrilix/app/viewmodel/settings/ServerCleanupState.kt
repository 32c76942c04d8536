/*
 * Represents one of four server-cleanup states; a finished run carries its UninstallData and a
 * failed one carries a message.
 */
package com.belrilix.app.viewmodel.settings

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import com.belrilix.app.data.control.UninstallData

/** Состояние очистки серверной части. */
@Stable
sealed interface ServerCleanupState {
    @Immutable data object Idle : ServerCleanupState
    @Immutable data object Running : ServerCleanupState
    data class Done(val data: UninstallData) : ServerCleanupState
    @Immutable data class Error(val message: String) : ServerCleanupState
}
