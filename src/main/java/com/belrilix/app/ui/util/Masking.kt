package com.belrilix.app.ui.util

import com.belrilix.app.data.config.ClientConfig

/** Маска, которой закрываются скрытые значения. */
private const val MASK = "••••••••"

/** Скрывает хост адреса, оставляя порт: `host:443` → `••••••••:443`; пустая строка остаётся пустой. */
fun String.maskAddress(): String {
    if (isBlank()) return this
    val port = substringAfterLast(':', "")
    return if (port.isNotEmpty() && port.all { it.isDigit() }) "$MASK:$port" else MASK
}

/** В режиме приватности вместо [value] показывается маска. */
fun redact(value: String, privacyMode: Boolean): String = if (privacyMode) MASK else value

/** Адрес сервера для подписи: у серверов из облачного ключа хост скрыт. */
fun maskedPeerAddress(client: ClientConfig): String? {
    val address = client.serverAddress.takeIf { it.isNotBlank() } ?: return null
    return if (client.profileKeyId != null) address.maskAddress() else address
}
