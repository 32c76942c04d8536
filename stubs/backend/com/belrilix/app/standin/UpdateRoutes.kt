/*
 * The client API's update area on the backend stand-in (see BackendStandIn): the app's release for
 * a service (`service_name`), from the state's "updates" (service → version), with an APK link per
 * ABI, and the APK itself: a small zip with a manifest entry that this stand-in builds at start.
 */
package com.belrilix.app.standin

import com.belrilix.app.standin.BackendStandIn.Reply
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

fun BackendStandIn.updateRoutes() {
    val apk = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("<manifest package=\"com.belrilix.app\"/>".toByteArray())
        }
    }.toByteArray()
    route("GET", "/update", auth = false) { call ->
        val service = call.query["service_name"].orEmpty()
        val version = state.getJSONObject("updates").optString(service).ifEmpty { null }
        if (version == null) {
            Reply(404, """{"error":"no such service"}""")
        } else {
            val urls = JSONObject()
            for (abi in listOf("arm64-v8a", "armeabi-v7a", "x86_64")) urls.put(abi, "$apiBase/update/$service/$abi.apk")
            Reply(200, JSONObject().put("release", JSONObject().put("version", version).put("apk_urls", urls)).toString())
        }
    }
    route("GET", "/update/[^/]+/[^/]+\\.apk", auth = false) { Reply(200, apk, "application/vnd.android.package-archive") }
}
