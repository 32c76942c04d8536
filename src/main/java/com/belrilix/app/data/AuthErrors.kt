package com.belrilix.app.data

/**
 * Распознаёт в тексте ошибки авторизации (WB / Яндекс Телемост / общие признаки 401/403) и добавляет
 * к сообщению подсказку перезайти в аккаунт.
 */
object AuthErrors {

    private const val RELOGIN_HINT = " Перезайдите в аккаунт."

    fun isAuthRelated(message: String): Boolean {
        val m = message.lowercase()
        return m.contains("401") || m.contains("403") ||
            m.contains("авториз") || m.contains("unauthorized") ||
            m.contains("authentication") || m.contains("accesstoken") ||
            m.contains("roomtoken") || m.contains("session_expired") ||
            (m.contains("no turn") && (m.contains("wb") || m.contains("yandex") || m.contains("телемост")))
    }

    /** Если сообщение похоже на ошибку авторизации — дописывает «Перезайдите в аккаунт». */
    fun format(message: String): String {
        val msg = message.trim()
        if (msg.isEmpty() || !isAuthRelated(msg)) return message
        // A message that already carries the hint is returned as is, so repeated calls add
        // nothing.
        if (msg.contains(RELOGIN_HINT.trim())) return message
        // Trailing dots, exclamation marks and spaces are stripped so exactly one period precedes
        // the hint: "Token expired!" becomes "Token expired. Перезайдите в аккаунт."
        val sep = msg.trimEnd('.', '!', ' ')
        return "$sep.$RELOGIN_HINT"
    }
}
