package com.belrilix.app.domain.support

import android.net.Uri

/** Вложение, выбранное пользователем, но ещё не отправленное. */
data class PendingAttachment(
    val uri: Uri,
    val displayName: String,
    val mime: String,
    val size: Long,
)
