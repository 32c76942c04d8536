package com.belrilix.app.data.support

import com.belrilix.app.R

/**
 * Отображаемый статус тикета — берётся из server-side (status, conversation_status):
 *  - status="archived" → support_status_closed
 *  - conversation_status="awaiting_client" → support_status_staff_replied
 *  - иначе → support_status_open
 */
fun SupportTicket.displayStatusRes(): Int = when {
    // Archival takes precedence, so an archived ticket shows as closed even while it awaits the
    // client.
    status == "archived" -> R.string.support_status_closed
    conversationStatus == "awaiting_client" -> R.string.support_status_staff_replied
    else -> R.string.support_status_open
}

/**
 * Лёгкое форматирование server-side timestamp (ISO 8601, "YYYY-MM-DDTHH:MM:SS")
 * в компактный DD.MM.YYYY HH:MM. Без внешних библиотек; на неизвестном формате
 * возвращает исходную строку как fallback.
 */
fun formatSupportTimestamp(raw: String): String {
    val datePart = raw.substringBefore('T')
    if (!datePart.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return raw
    // Отрезаем миллисекунды и таймзону; из остатка берётся только HH:MM.
    val timePart = raw.substringAfter('T', "")
        .substringBefore('.')
        .substringBefore('+')
        .substringBefore('Z')
    val parts = datePart.split('-')
    if (parts.size != 3) return raw
    val date = "${parts[2]}.${parts[1]}.${parts[0]}"
    // Only HH:MM is kept, so a "-hh:mm" offset left after the split is dropped. A shorter or
    // absent time part yields the date alone.
    return if (timePart.length >= 5) "$date ${timePart.take(5)}" else date
}
