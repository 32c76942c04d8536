/*
 * Models one file attached to a support message, built from a server JSON object by fromJson, with
 * flags derived from the MIME type that decide how the file can be shown.
 */
package com.belrilix.app.data.support

import org.json.JSONObject

data class SupportAttachment(
    val id: Int,
    val uuid: String,
    val messageId: Int,
    val ticketId: Int,
    val filename: String,
    val mime: String,
    val size: Long,
    val url: String,
    val createdAt: String,
) {
    val isImage: Boolean get() = mime.startsWith("image/")
    val isPdf: Boolean get() = mime == "application/pdf"
    val isPreviewable: Boolean get() = isImage || isPdf || mime.startsWith("text/")

    companion object {
        // Every key is optional: missing numbers become 0, a missing filename becomes "file", and
        // a missing mime becomes "application/octet-stream", which makes all three flags false.
        fun fromJson(o: JSONObject) = SupportAttachment(
            id        = o.optInt("id"),
            uuid      = o.optString("uuid", ""),
            messageId = o.optInt("message_id"),
            ticketId  = o.optInt("ticket_id"),
            filename  = o.optString("filename", "file"),
            mime      = o.optString("mime", "application/octet-stream"),
            size      = o.optLong("size"),
            url       = o.optString("url", ""),
            createdAt = o.optString("created_at", ""),
        )
    }
}
