/*
 * Recognizes links that carry a login and password and turns them into a CredentialsDeepLink.
 * parse accepts two routes: the custom scheme with the credentials host, or an https link on the
 * cabinet host whose path contains autoconfig. Both routes share parseCredentials, so they apply
 * the same field rules.
 */
package com.belrilix.app.data.share

import android.net.Uri

/**
 * Распарсенный диплинк с выдачей логина/пароля.
 *
 * Принимает две формы:
 *   - кастомная схема: `xgrkturn://credentials?login=<L>&password=<P>`
 *   - https-ссылка:    `https://cabinet.vendor.example/...autoconfig?...&login=<L>&password=<P>`
 */
data class CredentialsDeepLink(
    val login: String,
    val password: String,
) {
    companion object {
        /** Базовый кастомный scheme. */
        const val SCHEME = "xgrkturn"
        private const val HOST = "credentials"

        /** Возвращает распарсенные credentials или null, если ссылка не наша / не хватает полей. */
        fun parse(uri: Uri?): CredentialsDeepLink? {
            if (uri == null) return null
            return when {
                // A custom-scheme link with any other host returns null here and never reaches the
                // https branch.
                uri.scheme.equals(SCHEME, ignoreCase = true) ->
                    if (uri.host.equals(HOST, ignoreCase = true)) parseCredentials(uri) else null
                // https-вариант: path должен содержать `autoconfig`.
                uri.scheme.equals("https", ignoreCase = true) &&
                    isCabinetHost(uri.host) &&
                    (uri.path ?: "").contains("autoconfig", ignoreCase = true) ->
                    parseCredentials(uri)
                else -> null
            }
        }

        /**
         * The suffix check includes the leading dot, so "a.cabinet.vendor.example" matches but
         * "xcabinet.vendor.example" does not.
         */
        private fun isCabinetHost(host: String?): Boolean {
            val h = host ?: return false
            return h.equals("cabinet.vendor.example", ignoreCase = true) ||
                h.endsWith(".cabinet.vendor.example", ignoreCase = true)
        }

        private fun parseCredentials(uri: Uri): CredentialsDeepLink? {
            // Only the login is trimmed, so a login of spaces is rejected. The password is kept
            // exactly as given, and an empty password is rejected.
            val login = uri.getQueryParameter("login")?.trim()
                ?: return null
            if (login.isEmpty()) return null
            val password = uri.getQueryParameter("password")
                ?: return null
            if (password.isEmpty()) return null
            return CredentialsDeepLink(login = login, password = password)
        }
    }
}
