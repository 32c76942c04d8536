package com.belrilix.app.data.share

import android.net.Uri
import com.belrilix.app.data.config.ObfProfile

/**
 * Ссылка-приглашение на сервер: `xgrkturn://share?peer=<адрес>&obf=<профиль>&vk=<звонок>&wg=<конфиг>`.
 * Её пишет экран «Поделиться» и читает импорт (вставка, QR); формат задан только здесь.
 * `wgConf` пуст у доступа через прокси; пустые `obf`, `vk` и `wg` в ссылку не пишутся.
 */
data class ShareLink(
    val peer: String,
    val wgConf: String = "",
    val obfProfile: String = ObfProfile.NONE,
    val vkLink: String = "",
) {
    fun toUri(): String = Uri.Builder()
        .scheme(CredentialsDeepLink.SCHEME)
        .authority(HOST)
        .appendQueryParameter("peer", peer)
        .apply {
            if (obfProfile != ObfProfile.NONE) appendQueryParameter("obf", obfProfile)
            if (vkLink.isNotBlank()) appendQueryParameter("vk", vkLink)
            if (wgConf.isNotBlank()) appendQueryParameter("wg", wgConf)
        }
        .build()
        .toString()

    companion object {
        private const val HOST = "share"
        private val LINK = Regex("[a-zA-Z][a-zA-Z0-9+.-]*://\\S+")

        /** Похож ли текст на ссылку вообще (схема и `://`, без пробелов). */
        fun isLink(raw: String): Boolean = LINK.matches(raw.trim())

        /** Приглашение из ссылки или null: чужая схема или хост, нет адреса. */
        fun parse(raw: String): ShareLink? = runCatching {
            val uri = Uri.parse(raw.trim())
            if (!uri.scheme.equals(CredentialsDeepLink.SCHEME, ignoreCase = true) ||
                !uri.host.equals(HOST, ignoreCase = true)
            ) return null
            val peer = uri.getQueryParameter("peer")?.trim()
            if (peer.isNullOrEmpty()) return null
            ShareLink(
                peer = peer,
                wgConf = uri.getQueryParameter("wg").orEmpty().trim(),
                obfProfile = uri.getQueryParameter("obf")?.ifBlank { null } ?: ObfProfile.NONE,
                vkLink = uri.getQueryParameter("vk").orEmpty().trim(),
            )
        }.getOrNull()
    }
}
