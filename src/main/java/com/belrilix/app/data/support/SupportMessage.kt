/*
 * Parses support messages from server JSON. listFromJson walks an array and calls fromJson for
 * each element, which in turn hands every attachment object to SupportAttachment.fromJson.
 */
package com.belrilix.app.data.support

import org.json.JSONArray
import org.json.JSONObject

data class SupportMessage(
    val id: Int,
    val ticketId: Int,
    val authorRole: String,   // "client" | "staff"
    val authorLogin: String,
    val body: String,
    val createdAt: String,
    val attachments: List<SupportAttachment>,
) {
    /**
     * Any role other than exactly "staff" counts as a client message, including the "client"
     * default used when author_role is absent.
     */
    val isStaff: Boolean get() = authorRole == "staff"

    companion object {
        /**
         * Only id is required: getInt throws JSONException if it is missing or not numeric, while
         * the other fields fall back to defaults and a missing attachments array yields an empty
         * list.
         */
        fun fromJson(o: JSONObject) = SupportMessage(
            id          = o.getInt("id"),
            ticketId    = o.optInt("ticket_id"),
            authorRole  = o.optString("author_role", "client"),
            authorLogin = o.optString("author_login", ""),
            body        = o.optString("body", ""),
            createdAt   = o.optString("created_at", ""),
            attachments = o.optJSONArray("attachments")?.let { arr ->
                (0 until arr.length()).map { fromAttachmentJson(arr.getJSONObject(it)) }
            } ?: emptyList(),
        )

        private fun fromAttachmentJson(o: JSONObject) = SupportAttachment.fromJson(o)

        fun listFromJson(arr: JSONArray?): List<SupportMessage> {
            // A null array returns an empty list instead of throwing, but a non-object element
            // still makes getJSONObject throw.
            if (arr == null) return emptyList()
            return (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        }
    }
}
