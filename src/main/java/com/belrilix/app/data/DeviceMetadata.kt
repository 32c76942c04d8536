/*
 * Builds a short hardware profile of the device: a CPU description from build properties and total
 * RAM from the activity manager, then packs both into a JSON object. toJson reads memory twice,
 * once directly and once through totalRamLabel, so the label and the megabyte count come from
 * separate queries.
 */
package com.belrilix.app.data

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import org.json.JSONObject
import kotlin.math.roundToInt

object DeviceMetadata {
    fun cpuDescription(): String {
        // SOC_MODEL exists only from API 31, so older devices contribute no SoC part.
        val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Build.SOC_MODEL.takeIf { it.isNotBlank() }
        } else {
            null
        }
        val hardware = Build.HARDWARE.takeIf {
            it.isNotBlank() && !it.equals("unknown", ignoreCase = true)
        }
        val abi = Build.SUPPORTED_ABIS.firstOrNull()?.takeIf { it.isNotBlank() }

        // Duplicate parts collapse, for example when the SoC and hardware names match, and with no
        // parts left the result is "unknown".
        return listOfNotNull(soc, hardware, abi)
            .distinct()
            .joinToString(" / ")
            .ifBlank { "unknown" }
    }

    fun totalRamMb(context: Context): Int {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // Bytes are converted to megabytes and rounded to the nearest whole number.
        return (memoryInfo.totalMem / (1024.0 * 1024.0)).roundToInt()
    }

    fun totalRamLabel(context: Context): String {
        val megabytes = totalRamMb(context)
        return if (megabytes >= 1024) {
            // Rounding is to the nearest gigabyte, so 1536 MB becomes 2 GB and 1400 MB becomes 1
            // GB.
            val gigabytes = (megabytes / 1024.0).roundToInt()
            "$gigabytes GB"
        } else {
            "$megabytes MB"
        }
    }

    fun toJson(context: Context): JSONObject {
        return JSONObject().apply {
            put("cpu", cpuDescription())
            put("ram", totalRamLabel(context))
            put("ram_mb", totalRamMb(context))
        }
    }
}
