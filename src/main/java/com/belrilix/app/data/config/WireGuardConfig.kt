/*
 * Reads the MTU from WireGuard config text and builds client configs with WireGuard imported or
 * cleared.
 */
package com.belrilix.app.data.config

/** Извлекает MTU из секции `[Interface]` обычного WireGuard-конфига. */
fun extractWireGuardMtu(conf: String): Int? {
    var inInterface = false
    for (rawLine in conf.lineSequence()) {
        val line = rawLine.trim()
        if (line.startsWith("[") && line.endsWith("]")) {
            // Each section header switches state, so MTU lines outside [Interface] are ignored.
            inInterface = line.equals("[Interface]", ignoreCase = true)
            continue
        }
        if (inInterface && line.startsWith("MTU", ignoreCase = true) && line.contains("=")) {
            // The first MTU line decides: a non-number or non-positive value returns null rather
            // than trying a later line.
            return line.substringAfter("=").trim().toIntOrNull()?.takeIf { it > 0 }
        }
    }
    return null
}

/** Сбрасывает WireGuard-настройки конфигурации. */
fun ClientConfig.withoutWireGuard(): ClientConfig = copy(
    tunnelTransport = TunnelTransport.NONE,
    wireGuardConfig = "",
    profileKeyId = null,
)

fun ClientConfig.withImportedWireGuardConfig(text: String, profileKeyId: Int? = null): ClientConfig {
    // A parsed MTU is clamped to the client's allowed range; without one the current MTU is kept.
    val mtu = extractWireGuardMtu(text)?.coerceIn(ClientConfig.MIN_WG_MTU, ClientConfig.MAX_WG_MTU)
    return copy(
        tunnelTransport = TunnelTransport.WIREGUARD,
        wireGuardConfig = text.trim(),
        profileKeyId = profileKeyId,
        wireGuardMtu = mtu ?: wireGuardMtu,
    )
}
