package com.belrilix.app.data.config

/** Адрес вида `host:port`: IPv4, имя хоста или `[IPv6]`, порт 1..65535. */
object HostPort {
    fun isValid(value: String): Boolean {
        val bracketEnd = value.indexOf("]:")
        val hostOk: Boolean
        val port: String
        if (value.startsWith("[") && bracketEnd > 0) {
            hostOk = isIpv6(value.substring(1, bracketEnd))
            port = value.substring(bracketEnd + 2)
        } else {
            hostOk = isHostName(value.substringBeforeLast(':', ""))
            port = value.substringAfterLast(':', "")
        }
        return hostOk && port.isNotEmpty() && port.length <= 5 && port.all { it.isDigit() } &&
            port.toInt() in 1..65535
    }

    /** Four decimal parts 0..255, e.g. `10.0.0.1`. */
    internal fun isIpv4(value: String): Boolean {
        val parts = value.split('.')
        return parts.size == 4 && parts.all { part ->
            part.isNotEmpty() && part.length <= 3 && part.all { it.isDigit() } && part.toInt() <= 255
        }
    }

    /** Eight hex groups, or fewer with one `::`; embedded IPv4 tails are not accepted. */
    internal fun isIpv6(value: String): Boolean {
        val halves = value.split("::")
        if (halves.size > 2) return false
        val groups = halves.flatMap { if (it.isEmpty()) emptyList() else it.split(':') }
        if (groups.any { it.isEmpty() || it.length > 4 || !isHex(it, it.length) }) return false
        return if (halves.size == 2) groups.size < 8 else groups.size == 8
    }

    // An all-numeric name must be a valid IPv4 address, so 300.1.1.1 is refused.
    private fun isHostName(host: String): Boolean {
        if (host.isEmpty() || host.length > 253) return false
        val labels = host.split('.')
        if (labels.all { label -> label.all { it.isDigit() } }) return isIpv4(host)
        return labels.all { label ->
            label.length in 1..63 && !label.startsWith('-') && !label.endsWith('-') &&
                label.all { it.isLetterOrDigit() && it.code < 128 || it == '-' }
        }
    }
}
