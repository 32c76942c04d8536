/*
 * Names the tunnel transport values and the default WireGuard tunnel name.
 */
package com.belrilix.app.data.config

object TunnelTransport {
    const val NONE = "none"
    const val WIREGUARD = "wireguard"
    const val DEFAULT_TUNNEL_NAME = "belrilix-wg"
    val VALUES = listOf(NONE, WIREGUARD)
}
