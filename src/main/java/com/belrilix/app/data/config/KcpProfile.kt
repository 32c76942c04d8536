/*
 * Holds the KCP tuning values passed to a server launch, with DEFAULT as the standard set.
 */
package com.belrilix.app.data.config

/** Параметры KCP для запуска сервера (см. строки kcp_*). */
data class KcpProfile(
    val noDelay: Int,
    val intervalMs: Int,
    val resend: Int,
    val noCongestion: Int,
    val sndWnd: Int,
    val rcvWnd: Int,
    val mtu: Int,
    val ackNoDelay: Boolean,
) {
    /**
     * The standard set has a receive window four times the send window (512 vs 128) and an MTU of
     * 1350.
     */
    companion object {
        /** Стандартный профиль. */
        val DEFAULT = KcpProfile(
            noDelay = 0,
            intervalMs = 40,
            resend = 2,
            noCongestion = 1,
            sndWnd = 128,
            rcvWnd = 512,
            mtu = 1350,
            ackNoDelay = false,
        )
    }
}
