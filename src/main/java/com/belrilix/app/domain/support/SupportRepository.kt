package com.belrilix.app.domain.support

import android.content.Context
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.support.SupportTicket
import com.belrilix.app.data.support.SupportTicketDetail
import com.belrilix.app.domain.client.ClientRepository
import com.belrilix.app.domain.client.ClientRepository.ApiException
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Тикеты поддержки (api/client/support/…) от имени текущей сессии клиента. */
class SupportRepository(
    private val context: Context,
    private val prefs: AppPreferences,
) {
    suspend fun listTickets(): Result<List<SupportTicket>> =
        call { SupportTicket.listFromJson(request("/support/tickets").decodeToString()) }

    suspend fun getTicket(ticketId: Int): Result<SupportTicketDetail> =
        call { SupportTicketDetail.fromJson(request("/support/tickets/$ticketId").decodeToString()) }

    suspend fun createTicket(
        subject: String,
        message: String,
        attachments: List<PendingAttachment>,
    ): Result<SupportTicketDetail> = call {
        SupportTicketDetail.fromJson(multipart("/support/tickets", mapOf("subject" to subject, "body" to message), attachments))
    }

    suspend fun sendMessage(
        ticketId: Int,
        text: String,
        attachments: List<PendingAttachment>,
    ): Result<SupportTicketDetail> = call {
        SupportTicketDetail.fromJson(multipart("/support/tickets/$ticketId/messages", mapOf("body" to text), attachments))
    }

    suspend fun downloadAttachment(uuid: String): Result<ByteArray> =
        call { request("/support/attachments/$uuid") }

    private suspend fun <T> call(block: suspend () -> T): Result<T> =
        withContext(Dispatchers.IO) { runCatching { block() } }

    /** Sends one request with the session's token; the body of a 2xx answer, else [ApiException]. */
    private suspend fun request(path: String, write: (HttpURLConnection.() -> Unit)? = null): ByteArray {
        val token = prefs.clientToken() ?: throw ApiException(401, "unauthorized")
        val connection = URL(ClientRepository.CLIENT_API + path).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-Client-App", "android")
        connection.setRequestProperty("Authorization", "Bearer $token")
        return try {
            write?.invoke(connection)
            val code = connection.responseCode
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            if (code !in 200..299) throw ApiException(code, body.decodeToString().ifBlank { "HTTP $code" })
            body
        } finally {
            connection.disconnect()
        }
    }

    /** POSTs [fields] and the attachments (each copied to a temp file first) as multipart/form-data. */
    private suspend fun multipart(path: String, fields: Map<String, String>, attachments: List<PendingAttachment>): String {
        val files = attachments.map { attachment ->
            File.createTempFile("support", null, context.cacheDir).also { file ->
                context.contentResolver.openInputStream(attachment.uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            }
        }
        val boundary = "----BelriLix" + UUID.randomUUID()
        try {
            return request(path) {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                outputStream.use { out ->
                    fields.forEach { (name, value) -> SupportMultipartWriter.writeField(out, boundary, name, value) }
                    attachments.zip(files).forEach { (attachment, file) ->
                        SupportMultipartWriter.writeFile(out, boundary, attachment.displayName, attachment.mime, file)
                    }
                    out.write("--$boundary--\r\n".toByteArray())
                }
            }.decodeToString()
        } finally {
            files.forEach { it.delete() }
        }
    }

    companion object {
        /** A message for the user about a failed support call. */
        fun errorMessage(e: Throwable): String = when {
            e is ApiException && e.code == 401 -> "Сессия истекла, войдите в профиль снова"
            e is ApiException -> "Ошибка сервера (${e.code})"
            ClientRepository.isKeysEndpointUnreachable(e) -> "Нет связи с сервером поддержки"
            else -> e.message ?: "Ошибка"
        }
    }
}
