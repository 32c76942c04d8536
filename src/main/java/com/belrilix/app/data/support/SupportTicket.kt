package com.belrilix.app.data.support

import org.json.JSONArray
import org.json.JSONObject

data class SupportTicket(
    val id: Int,
    val clientId: Int,
    val clientLogin: String,
    val subject: String,
    val status: String,
    val conversationStatus: String,
    val createdAt: String,
    val updatedAt: String,
    val lastMessageAt: String?,
    val messageCount: Int,
) {
    val isArchived: Boolean get() = status == STATUS_ARCHIVED
    val awaitingClient: Boolean get() = conversationStatus == CONV_AWAITING_CLIENT

    companion object {
        const val STATUS_ARCHIVED = "archived"
        const val STATUS_OPEN = "open"
        const val CONV_NEW = "new"
        const val CONV_AWAITING_CLIENT = "awaiting_client"
        const val CONV_CLIENT_REPLIED = "client_replied"

        /**
         * Only id is required: getInt throws when it is missing, while every other field falls
         * back to a default. A missing, JSON null or blank last_message_at becomes null rather than
         * an empty string or the text "null".
         */
        fun fromJson(o: JSONObject): SupportTicket = SupportTicket(
            id = o.getInt("id"),
            clientId = o.optInt("client_id"),
            clientLogin = o.optString("client_login", ""),
            subject = o.optString("subject", ""),
            status = o.optString("status", STATUS_OPEN),
            conversationStatus = o.optString("conversation_status", CONV_NEW),
            createdAt = o.optString("created_at", ""),
            updatedAt = o.optString("updated_at", ""),
            lastMessageAt = o.optString("last_message_at").takeIf { it.isNotBlank() && !o.isNull("last_message_at") },
            messageCount = o.optInt("message_count", 0),
        )

        // Accepts either a bare JSON array or an object wrapping it under "tickets" or "items".
        fun listFromJson(raw: String): List<SupportTicket> {
            val trimmed = raw.trim()
            if (trimmed.isBlank()) return emptyList()
            // Input starting with any other character, or an object with neither key, yields an
            // empty list instead of an error.
            val arr = when (trimmed.first()) {
                '[' -> JSONArray(trimmed)
                '{' -> JSONObject(trimmed).let { it.optJSONArray("tickets") ?: it.optJSONArray("items") ?: return emptyList() }
                else -> return emptyList()
            }
            // One element that is not an object or lacks an id throws and discards the whole list.
            return (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        }
    }
}
