/*
 * Streams multipart/form-data parts straight to an output stream: writeField writes a text part,
 * and writeFile writes a part named "files" followed by the raw file bytes. Each part starts with
 * "--boundary", so callers must use the boundary declared in their Content-Type header and write
 * the closing "--boundary--" themselves after the last part.
 */
package com.belrilix.app.domain.support

import java.io.File
import java.io.OutputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** Сборка multipart/form-data тела с полями и вложениями. */
object SupportMultipartWriter {

    fun writeField(out: OutputStream, boundary: String, name: String, value: String) {
        out.writeUtf8("--$boundary\r\n")
        out.writeUtf8("Content-Disposition: form-data; name=\"$name\"\r\n")
        out.writeUtf8("Content-Type: text/plain; charset=UTF-8\r\n\r\n")
        out.writeUtf8(value)
        out.writeUtf8("\r\n")
    }

    fun writeFile(
        out: OutputStream,
        boundary: String,
        filename: String,
        mime: String,
        file: File,
    ) {
        // Имя файла по RFC 5987:
        // ASCII-fallback в filename="..." + UTF-8-имя в filename*=UTF-8''...
        val asciiFallback = filename.replace(Regex("[^a-zA-Z0-9._-]"), "_").ifBlank { "file" }
        // URLEncoder uses form encoding, which turns spaces into "+", so the replace makes it
        // percent-encoding. For example, "my doc.pdf" becomes "my%20doc.pdf", while a literal "+"
        // is already encoded as "%2B".
        val encoded = URLEncoder.encode(filename, StandardCharsets.UTF_8.name()).replace("+", "%20")
        out.writeUtf8("--$boundary\r\n")
        out.writeUtf8(
            "Content-Disposition: form-data; name=\"files\"; " +
                "filename=\"$asciiFallback\"; filename*=UTF-8''$encoded\r\n"
        )
        out.writeUtf8("Content-Type: ${mime.ifBlank { "application/octet-stream" }}\r\n\r\n")
        // Only the file's input stream is closed here; out stays open for the following parts.
        file.inputStream().use { it.copyTo(out) }
        out.writeUtf8("\r\n")
    }

    private fun OutputStream.writeUtf8(text: String) =
        write(text.toByteArray(Charsets.UTF_8))
}
