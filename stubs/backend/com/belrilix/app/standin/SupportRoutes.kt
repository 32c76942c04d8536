/*
 * Support part of the backend stand-in (see BackendStandIn): each signed-in client's tickets, their
 * messages and the attachments' bytes, kept in the stand-in's state under "support". Creating a
 * ticket and replying take multipart/form-data (text fields `subject` and `body`, files in the part
 * `files`). What the service's staff would do, answering and archiving a ticket, are the plain
 * methods [addStaffReply] and [archiveTicket] at the bottom.
 */
package com.belrilix.app.standin

import com.belrilix.app.standin.BackendStandIn.Call
import com.belrilix.app.standin.BackendStandIn.Reply
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun BackendStandIn.supportRoutes() {
    route("GET", "/support/tickets") { call ->
        Reply(200, JSONArray(tickets().filter { it.getString("client_login") == call.login }.map(::summary)).toString())
    }
    route("POST", "/support/tickets") { call ->
        val form = multipart(call)
        val ticket = JSONObject().put("id", nextId("last_ticket_id")).put("client_login", call.login)
            .put("subject", form.fields["subject"].orEmpty()).put("status", "open")
            .put("created_at", Instant.now().toString()).put("messages", JSONArray())
        support.getJSONArray("tickets").put(ticket)
        addMessage(ticket, "client", call.login!!, form)
        Reply(201, detail(ticket))
    }
    route("GET", "/support/tickets/(\\d+)") { call -> ownTicket(call)?.let { Reply(200, detail(it)) } ?: notFound }
    route("POST", "/support/tickets/(\\d+)/messages") { call ->
        val ticket = ownTicket(call)
        when {
            ticket == null -> notFound
            ticket.getString("status") == "archived" -> Reply(409, """{"error":"ticket archived"}""")
            else -> Reply(200, detail(addMessage(ticket, "client", call.login!!, multipart(call))))
        }
    }
    route("GET", "/support/attachments/([\\w-]+)") { call ->
        val file = support.getJSONObject("files").optJSONObject(call.match.groupValues[1])
        val ticket = tickets().firstOrNull { it.getInt("id") == file?.getInt("ticket_id") }
        if (file == null || ticket?.getString("client_login") != call.login) notFound
        else Reply(200, Base64.getDecoder().decode(file.getString("data")), file.getString("mime"))
    }
}

/** Staff's answer on ticket [ticketId], as the service's support desk posts it. */
fun BackendStandIn.addStaffReply(ticketId: Int, body: String) {
    synchronized(this) { addMessage(tickets().first { it.getInt("id") == ticketId }, "staff", "support", Form(mapOf("body" to body), emptyList())) }
}

/** Closes ticket [ticketId]: it moves to the client's archive and takes no more messages. */
fun BackendStandIn.archiveTicket(ticketId: Int) {
    synchronized(this) { tickets().first { it.getInt("id") == ticketId }.put("status", "archived") }
}

private val notFound = Reply(404, """{"error":"not found"}""")

private class Upload(val filename: String, val mime: String, val bytes: ByteArray)

private class Form(val fields: Map<String, String>, val files: List<Upload>)

private val BackendStandIn.support: JSONObject
    get() = state.optJSONObject("support")
        ?: JSONObject().put("tickets", JSONArray()).put("files", JSONObject()).also { state.put("support", it) }

private fun BackendStandIn.tickets(): List<JSONObject> = support.getJSONArray("tickets").let { a -> List(a.length()) { a.getJSONObject(it) } }

private fun BackendStandIn.ownTicket(call: Call): JSONObject? =
    tickets().firstOrNull { it.getInt("id") == call.match.groupValues[1].toInt() && it.getString("client_login") == call.login }

private fun BackendStandIn.nextId(key: String): Int = (support.optInt(key) + 1).also { support.put(key, it) }

/** Adds a message with its files to [ticket] and moves the conversation on; returns the ticket. */
private fun BackendStandIn.addMessage(ticket: JSONObject, role: String, login: String, form: Form): JSONObject {
    val now = Instant.now().toString()
    val messages = ticket.getJSONArray("messages")
    val message = JSONObject().put("id", nextId("last_message_id")).put("ticket_id", ticket.getInt("id"))
        .put("author_role", role).put("author_login", login).put("body", form.fields["body"].orEmpty()).put("created_at", now)
    message.put("attachments", JSONArray(form.files.map { upload ->
        val uuid = UUID.randomUUID().toString()
        support.getJSONObject("files").put(uuid, JSONObject().put("ticket_id", ticket.getInt("id")).put("mime", upload.mime)
            .put("data", Base64.getEncoder().encodeToString(upload.bytes)))
        JSONObject().put("id", nextId("last_attachment_id")).put("uuid", uuid).put("message_id", message.getInt("id"))
            .put("ticket_id", ticket.getInt("id")).put("filename", upload.filename).put("mime", upload.mime)
            .put("size", upload.bytes.size).put("url", "/support/attachments/$uuid").put("created_at", now)
    }))
    val conversation = when {
        role == "staff" -> "awaiting_client"
        messages.length() == 0 -> "new"
        else -> "client_replied"
    }
    messages.put(message)
    return ticket.put("conversation_status", conversation).put("updated_at", now).put("last_message_at", now)
}

private fun summary(ticket: JSONObject): JSONObject =
    JSONObject(ticket, ticket.keys().asSequence().filter { it != "messages" }.toList().toTypedArray())
        .put("message_count", ticket.getJSONArray("messages").length())

private fun detail(ticket: JSONObject): String =
    JSONObject().put("ticket", summary(ticket)).put("messages", ticket.getJSONArray("messages")).toString()

/** Splits a multipart/form-data body into its text fields and files (names in RFC 5987 form). */
private fun multipart(call: Call): Form {
    val type = call.headers.entries.first { it.key.equals("Content-Type", ignoreCase = true) }.value
    val fields = mutableMapOf<String, String>()
    val files = mutableListOf<Upload>()
    // Latin-1 maps each byte to one char and back, so the files' bytes survive the split.
    for (part in String(call.body, Charsets.ISO_8859_1).split("--" + type.substringAfter("boundary=")).drop(1).dropLast(1)) {
        val head = part.substringBefore("\r\n\r\n")
        val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val name = Regex("name=\"([^\"]*)\"").find(head)!!.groupValues[1]
        val filename = Regex("filename\\*=UTF-8''(\\S+)").find(head)?.groupValues?.get(1)
        if (filename == null) fields[name] = bytes.toString(Charsets.UTF_8)
        else files += Upload(URLDecoder.decode(filename, "UTF-8"), Regex("Content-Type: (\\S+)").find(head)!!.groupValues[1], bytes)
    }
    return Form(fields, files)
}
