package com.belrilix.app.data

import com.belrilix.app.data.config.HostPort

/** Свои DNS-серверы: IPv4/IPv6-адреса через запятую, точку с запятой или пробел. */
object DnsList {
    private val SEPARATORS = Regex("[,;\\s]+")

    private fun tokens(raw: String): List<String> = raw.split(SEPARATORS).filter { it.isNotEmpty() }

    private fun isAddress(token: String): Boolean = HostPort.isIpv4(token) || HostPort.isIpv6(token)

    /** Valid addresses in input order, without repeats; invalid tokens are dropped. */
    fun normalize(raw: String): List<String> = tokens(raw).filter(::isAddress).distinct()

    fun hasInvalidTokens(raw: String): Boolean = tokens(raw).any { !isAddress(it) }
}
