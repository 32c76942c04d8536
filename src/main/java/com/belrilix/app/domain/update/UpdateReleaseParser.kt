/*
 * Reads an update-release JSON object to get a cleaned version string and the best APK download
 * URL, and compares two version strings. unwrapPayload runs first in releaseVersion and
 * findApkUrl, so wrapped and flat JSON are read the same way. apkUrlKeys builds the ordered
 * preference list that findApkUrl matches against URL maps and asset names. isNewer relies on
 * normalizeVersion before comparing numbers.
 */
package com.belrilix.app.domain.update

import org.json.JSONException
import org.json.JSONObject

object UpdateReleaseParser {

    /**
     * Returns the object under the first of these keys that holds an object, checked in list
     * order, or the input itself when none does.
     */
    fun unwrapPayload(raw: JSONObject): JSONObject {
        val candidates = listOf("update", "release", "data", "payload")
        for (key in candidates) {
            val child = raw.optJSONObject(key)
            if (child != null) return child
        }
        return raw
    }

    fun releaseVersion(release: JSONObject): String {
        val payload = unwrapPayload(release)
        val raw = payload.optString("version").ifBlank {
            payload.optString("version_name")
        }.ifBlank {
            payload.optString("tag_name")
        }.ifBlank {
            payload.opt("version")?.toString().orEmpty()
        }
        // normalizeVersion trims before stripping "v", so " v1.4.0-beta" still becomes "1.4.0".
        return normalizeVersion(raw.removePrefix("v"))
    }

    fun normalizeVersion(raw: String): String {
        var s = raw.trim().removePrefix("v")
        // Cuts at the first '-', '+' or space: "2.1.0+7" becomes "2.1.0". Blank input returns "".
        val cut = s.indexOfFirst { it == '-' || it == '+' || it == ' ' }
        if (cut >= 0) s = s.substring(0, cut)
        return s
    }

    @Throws(JSONException::class)
    fun findApkUrl(
        release: JSONObject,
        supportedAbis: List<String>,
        preferDebug: Boolean,
    ): String? {
        val payload = unwrapPayload(release)
        val keys = apkUrlKeys(supportedAbis, preferDebug)

        // Sources are tried in order: preferred keys in apk_urls, then any apk_urls value,
        // preferred keys in apkUrls, the single apk_url and apkUrl fields, and finally assets.
        payload.optJSONObject("apk_urls")?.also { map ->
            for (key in keys) {
                readUrl(map.opt(key))?.let { return it }
            }
            val keysIter = map.keys()
            while (keysIter.hasNext()) {
                val value = readUrl(map.opt(keysIter.next()))
                if (value != null) return value
            }
        }

        payload.optJSONObject("apkUrls")?.also { map ->
            for (key in keys) {
                readUrl(map.opt(key))?.let { return it }
            }
        }

        readUrl(payload.opt("apk_url"))?.let { return it }
        readUrl(payload.opt("apkUrl"))?.let { return it }

        payload.optJSONArray("assets")?.let { assets ->
            val fileToUrl = mutableMapOf<String, String>()
            for (i in 0 until assets.length()) {
                // Throws JSONException when an element is not an object, which is why the function
                // declares @Throws.
                val asset = assets.getJSONObject(i)
                val name = asset.optString("name").ifBlank { asset.optString("file_name") }
                val url = readUrl(asset.opt("url")) ?: readUrl(asset.opt("browser_download_url"))
                if (name.endsWith(".apk") && url != null) fileToUrl[name] = url
            }
            for (key in keys) {
                // Case-insensitive substring match, so "app-arm64-v8a.apk" matches "arm64-v8a". A
                // later asset with the same name replaces the earlier URL.
                val match = fileToUrl.entries.firstOrNull { it.key.contains(key, ignoreCase = true) }
                if (match != null) return match.value
            }
            return fileToUrl.values.firstOrNull()
        }

        return null
    }

    private fun readUrl(value: Any?): String? {
        return when (value) {
            is String -> value.takeIf { it.isNotBlank() }
            is JSONObject -> {
                // ifBlank { null } lets the fallback to href take over when both url and link are
                // blank.
                val url = value.optString("url").ifBlank { value.optString("link") }.ifBlank { null }
                url ?: value.optString("href").takeIf { it.isNotBlank() }
            }
            else -> null
        }
    }

    fun apkUrlKeys(supportedAbis: List<String>, preferDebug: Boolean): List<String> {
        val keys = mutableListOf<String>()
        if (preferDebug) {
            keys.add("debug")
            keys.add("v8a_debug")
            keys.add("v7a_debug")
        }
        for (abi in supportedAbis) {
            keys.add(abi)
            if (abi == "arm64-v8a") {
                keys.addAll(listOf("v8a", "arm64", "aarch64", "arm64_v8a"))
            } else if (abi == "armeabi-v7a") {
                keys.addAll(listOf("v7a", "arm32", "armeabi", "armeabi_v7a"))
            }
        }
        // distinct keeps the first occurrence, so the preference order survives.
        return keys.distinct()
    }

    fun isNewer(remote: String, current: String): Boolean {
        fun parts(version: String): List<Int> =
            normalizeVersion(version).split(".").map { it.toIntOrNull() ?: 0 }

        val r = parts(remote)
        val c = parts(current)

        // A remote of "" or "abc" parses to all zeros and is never newer.
        if (r.isEmpty() || r.all { it == 0 }) return false
        val max = maxOf(r.size, c.size)
        for (i in 0 until max) {
            val rv = r.getOrElse(i) { 0 }
            val cv = c.getOrElse(i) { 0 }
            // Missing parts count as 0, so "1.2" equals "1.2.0", and "1.10" beats "1.9" because 10
            // > 9.
            if (rv != cv) return rv > cv
        }
        return false
    }
}
