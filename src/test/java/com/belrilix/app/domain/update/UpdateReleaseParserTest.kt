/*
 * Checks how UpdateReleaseParser reads the version, picks an APK for the device ABIs, and compares
 * versions, using the release JSON held in the release field.
 */
package com.belrilix.app.domain.update

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateReleaseParserTest {
    private val release = JSONObject(
        """{"release": {"tag_name": "v1.10.0-beta+3", "assets": [
            {"name": "app-armeabi-v7a.apk", "url": "http://host/v7a.apk"},
            {"name": "notes.txt", "url": "http://host/notes.txt"},
            {"name": "app-arm64-v8a.apk", "browser_download_url": "http://host/v8a.apk"}]}}""",
    )

    @Test
    fun readsVersionAndPicksApkForAbi() {
        // The leading 'v' and the pre-release and build suffix "-beta+3" are dropped.
        assertEquals("1.10.0", UpdateReleaseParser.releaseVersion(release))
        // The asset named for the ABI wins, and its browser_download_url is used when there is no
        // "url". For x86_64, which has no APK, the expected result is the armeabi-v7a asset.
        assertEquals("http://host/v8a.apk", UpdateReleaseParser.findApkUrl(release, listOf("arm64-v8a"), false))
        assertEquals("http://host/v7a.apk", UpdateReleaseParser.findApkUrl(release, listOf("x86_64"), false))
    }

    @Test
    fun comparesVersionsByNumber() {
        // Parts compare as numbers, so 10 beats 9. A missing trailing part counts as zero, so 1.2
        // equals 1.2.0. The non-numeric "beta" is not newer than 0.1.
        assertTrue(UpdateReleaseParser.isNewer("1.10", "1.9.5"))
        assertFalse(UpdateReleaseParser.isNewer("1.2", "1.2.0"))
        assertFalse(UpdateReleaseParser.isNewer("beta", "0.1"))
    }
}
