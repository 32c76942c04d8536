/*
 * Outcomes of backup export and restore, as a sealed set so a `when` over them can cover every
 * case.
 */
package com.belrilix.app.viewmodel.settings

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable

@Stable
sealed interface BackupEvent {
    @Immutable
    data class RestoreSuccess(val count: Int) : BackupEvent
    @Immutable
    data class RestoreFailed(val reason: RestoreFailReason) : BackupEvent
    @Immutable
    data object ExportSuccess : BackupEvent
    @Immutable
    data object ExportFailed : BackupEvent
}
