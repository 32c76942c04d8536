/*
 * Builds a ticket detail from raw JSON: the ticket comes from a nested "ticket" object or else
 * from the top-level object itself, and the messages are attached alongside it.
 */
package com.belrilix.app.data.support

import org.json.JSONObject

data class SupportTicketDetail(
    val ticket: SupportTicket,
    val messages: List<SupportMessage>,
) {
    companion object {
        fun fromJson(raw: String): SupportTicketDetail {
            val obj = JSONObject(raw.trim())
            val ticketObj = obj.optJSONObject("ticket") ?: obj
            val ticket = SupportTicket.fromJson(ticketObj)
            // A top-level "messages" array wins over one nested in the ticket object, so it is
            // used when both are present.
            val messagesArr = obj.optJSONArray("messages") ?: ticketObj.optJSONArray("messages")
            return SupportTicketDetail(ticket, SupportMessage.listFromJson(messagesArr))
        }
    }
}
