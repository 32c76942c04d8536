/*
 * Models one client key read from a JSON object and classifies it as limited by a calendar date,
 * by traffic, by both, or by neither, with helpers for gigabyte arithmetic. The classification
 * methods all rest on isCalendarDate and hasTrafficLimit, so a "traffic" or unparseable date never
 * counts as a time limit. fromJson and listFromJson accept loose JSON, taking booleans as strings
 * or numbers and treating blanks and nulls as absent. toJsonObject writes back the same snake_case
 * keys.
 */
package com.belrilix.app.data.client

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * One issued client key as read from JSON.
 *
 * Keys carry either a wall-clock limit (date "DD.MM.YYYY"), a traffic limit (gb_mode / may be DUAL),
 * or no limit. Both time and traffic limited keys may be frozen.
 */
data class ClientKey(
    val id: Int,
    val name: String,
    val vpnName: String,
    val serviceName: String,
    val serviceType: String,
    /** "DD.MM.YYYY" wall-clock or "traffic" when no wall-clock limit; null/blank = unlimited */
    val date: String? = null,
    val frozen: Boolean = false,
    val frozenAt: String? = null,
    val frozenBy: String? = null,
    val gbMode: Boolean = false,
    val trafficRxBytes: Long = 0L,
    val trafficTxBytes: Long = 0L,
    val trafficSpentBytes: Long = 0L,
    val trafficLimitGb: Double? = null,
    val trafficRemainingBytes: Long? = null,
    val trafficInfinite: Boolean = false,
    val trafficExhaustedAction: String = "",
    val trafficEffectiveAction: String = "",
) {
    /**
     * Both spellings are matched case-insensitively.
     */
    fun isWireGuardTurn(): Boolean {
        val t = serviceType.lowercase()
        return t == "wireguard-turn" || t == "wg-turn"
    }

    fun resolvedServiceName(): String {
        // Falls back to the text before the first ':' in name, e.g. "alpha:01" gives "alpha",
        // while a name without ':' gives an empty string.
        return serviceName.takeIf { it.isNotBlank() } ?: name.substringBefore(':', "").takeIf { it.isNotBlank() }.orEmpty()
    }

    fun hasTimeLimit(): Boolean {
        val d = date ?: return false
        // A date that does not parse as dd.MM.yyyy, including "traffic", means no time limit.
        return isCalendarDate(d)
    }

    fun hasTrafficLimit(): Boolean {
        // A null, zero or negative limit counts as unlimited, and trafficInfinite overrides any
        // limit.
        return !trafficInfinite && (trafficLimitGb ?: 0.0) > 0.0
    }

    /** Gigabyte-rated key without a calendar-date limit. */
    fun isGbKey(): Boolean {
        // A valid calendar date rules this out even when gbMode is set; a key with both limits is
        // reported by isDual instead.
        if (hasTimeLimit()) return false
        return gbMode || date.equals("traffic", true) || hasTrafficLimit()
    }

    fun isDual(): Boolean = hasTimeLimit() && hasTrafficLimit()

    fun isFrozenKey(): Boolean = frozen

    /** Traffic quota reached. */
    fun isTrafficExhausted(): Boolean {
        if (trafficInfinite || !hasTrafficLimit()) return false
        val remaining = trafficRemainingBytes
        // Server-reported remaining bytes decide first; otherwise the result comes from
        // remainingGb, computed from limit minus spent.
        if (remaining != null && remaining <= 0L) return true
        return remainingGb()?.let { it <= 0.0 } == true
    }

    /**
     * Only the frozen flag matters here; an exhausted quota does not make a key unavailable.
     */
    fun isUnavailableKey(): Boolean = isFrozenKey()

    fun remainingGb(): Double? {
        if (trafficInfinite || !hasTrafficLimit()) return null
        // Server-reported remaining bytes are used as given, without clamping.
        trafficRemainingBytes?.let { return it.toDouble() / BYTES_PER_GB }
        val limit = trafficLimitGb ?: return null
        val spent = trafficSpentBytes.toDouble()
        val limitBytes = limit * BYTES_PER_GB
        // With a limit of 2.0 and 536870912 bytes spent (0.5 GB), this gives 1.5; overspending
        // clamps to 0.
        return max(0.0, limitBytes - spent) / BYTES_PER_GB
    }

    /**
     * Unlike hasTrafficLimit, this ignores trafficInfinite and only drops zero or negative limits.
     */
    fun limitGb(): Double? = trafficLimitGb?.takeIf { it > 0.0 }

    fun spentGb(): Double = trafficSpentBytes.toDouble() / BYTES_PER_GB

    fun toJsonObject(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("vpn_name", vpnName)
        put("service_name", serviceName)
        put("service_type", serviceType)
        // Null optional fields are left out rather than written as JSON null, so fromJson reads
        // them back as null.
        date?.let { put("date", it) }
        put("frozen", frozen)
        frozenAt?.let { put("frozen_at", it) }
        frozenBy?.let { put("frozen_by", it) }
        put("gb_mode", gbMode)
        put("traffic_rx_bytes", trafficRxBytes)
        put("traffic_tx_bytes", trafficTxBytes)
        put("traffic_spent_bytes", trafficSpentBytes)
        trafficLimitGb?.let { put("traffic_limit_gb", it) }
        trafficRemainingBytes?.let { put("traffic_remaining_bytes", it) }
        put("traffic_infinite", trafficInfinite)
        put("traffic_exhausted_action", trafficExhaustedAction)
        put("traffic_effective_action", trafficEffectiveAction)
    }

    companion object {
        /**
         * Binary gigabyte, 1073741824 bytes.
         */
        private const val BYTES_PER_GB = 1024.0 * 1024.0 * 1024.0
        private val CALENDAR_DATE: DateTimeFormatter =
            DateTimeFormatter.ofPattern("dd.MM.yyyy")

        fun isCalendarDate(value: String): Boolean {
            if (value.equals("traffic", true)) return false
            // The input is trimmed first, and a parse exception becomes false through runCatching.
            return runCatching { LocalDate.parse(value.trim(), CALENDAR_DATE) }.isSuccess
        }

        fun formatGb(gb: Double): String {
            // Values between 0 and 0.01 get three decimals so that small remainders don't print as
            // 0.00, e.g. 0.004 gives "0.004". The format uses the default locale, so the separator
            // may be a comma.
            return if (gb > 0.0 && gb < 0.01) {
                "%.3f".format(gb)
            } else {
                "%.2f".format(gb)
            }
        }

        fun parseJsonBool(o: JSONObject, key: String): Boolean {
            if (!o.has(key) || o.isNull(key)) return false
            // Numbers are truncated by toInt, so 0.5 is false; only "true" in any case or "1"
            // count as true among strings.
            return when (val v = o.get(key)) {
                is Boolean -> v
                is Number -> v.toInt() != 0
                is String -> v.equals("true", true) || v == "1"
                else -> false
            }
        }

        /**
         * A key is frozen if either flag is set or if frozen_at holds non-blank text. The isNull
         * guards stop a JSON null from being read as text. The NaN default tells a missing
         * traffic_limit_gb apart from a real number.
         */
        fun fromJson(o: JSONObject): ClientKey = ClientKey(
            id = o.optInt("id", 0),
            name = o.optString("name"),
            vpnName = o.optString("vpn_name"),
            serviceName = o.optString("service_name"),
            serviceType = o.optString("service_type"),
            date = o.optString("date").ifBlank { null },
            frozen = parseJsonBool(o, "frozen") || parseJsonBool(o, "is_frozen") ||
                !o.isNull("frozen_at") && o.optString("frozen_at").isNotBlank(),
            frozenAt = o.optString("frozen_at").ifBlank { null }.takeUnless { o.isNull("frozen_at") },
            frozenBy = o.optString("frozen_by").ifBlank { null }.takeUnless { o.isNull("frozen_by") },
            gbMode = o.optBoolean("gb_mode", false),
            trafficRxBytes = o.optLong("traffic_rx_bytes", 0),
            trafficTxBytes = o.optLong("traffic_tx_bytes", 0),
            trafficSpentBytes = o.optLong("traffic_spent_bytes", 0),
            trafficLimitGb = o.optDouble("traffic_limit_gb", Double.NaN).takeUnless { it.isNaN() },
            trafficRemainingBytes = if (o.has("traffic_remaining_bytes") && !o.isNull("traffic_remaining_bytes"))
                o.optLong("traffic_remaining_bytes")
            else null,
            trafficInfinite = o.optBoolean("traffic_infinite", false),
            trafficExhaustedAction = o.optString("traffic_exhausted_action", ""),
            trafficEffectiveAction = o.optString("traffic_effective_action", ""),
        )

        fun listFromJson(raw: String): List<ClientKey> {
            // getJSONObject throws if any element is not an object, and the exception is not
            // caught here.
            val arr = JSONArray(raw)
            return (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        }
    }
}
