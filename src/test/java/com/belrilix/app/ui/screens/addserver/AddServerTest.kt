package com.belrilix.app.ui.screens.addserver

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belrilix.app.MainActivity
import com.belrilix.app.R
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.server.Server
import com.belrilix.app.data.share.ShareLink
import com.belrilix.app.domain.backup.BackupManager
import com.belrilix.standin.ShadowCameraStandIn
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayInputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddServerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs: AppPreferences get() = GlobalContext.get().get()

    private val link = ShareLink(
        peer = "203.0.113.7:56000",
        wgConf = "[Interface]\nPrivateKey = a+b/c=\nAddress = 10.8.0.3/32\n[Peer]\nAllowedIPs = 0.0.0.0/0",
        obfProfile = "rtpopus",
        vkLink = "https://vk.com/call/join/abc",
    ).toUri()

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun click(id: Int) = compose.onNodeWithText(text(id)).performClick()
    private fun waitForText(value: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty()
    }
    private fun serverNames() = runBlocking { prefs.serversSnapshot.first().list.map { it.name } }

    private fun openAddTab(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { click(R.string.nav_add) }

    private fun paste(clip: String) {
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("link", clip))
        click(R.string.add_paste_button)
    }

    private fun importSheetShowsTheLink() {
        waitForText(text(R.string.import_title))
        compose.onNodeWithText(text(R.string.share_protocol_wg)).assertExists()
        compose.onNodeWithText(text(R.string.share_chip_obf)).assertExists()
    }

    @Test
    fun pastedShareLinkAddsItsServerOnceThenTheSameLinkIsADuplicate() {
        openAddTab().use {
            paste(link)
            importSheetShowsTheLink()
            compose.onNodeWithText(text(R.string.server_name_label)).performTextInput("Дача")
            compose.onNode(hasText(text(R.string.import_confirm)) and hasClickAction()).performClick()
            waitForText(text(R.string.import_success_title))
            click(R.string.import_success_go_home)
            compose.onNodeWithText(text(R.string.nav_home)).assertIsSelected()
            waitForText("Дача")
            compose.onNodeWithText(text(R.string.servers_sheet_title)).performTouchInput { swipeUp() }
            compose.onNodeWithContentDescription("Дача", substring = true).assertExists()

            click(R.string.nav_add)
            paste(link)
            waitForText(text(R.string.import_duplicate_conf))
            compose.onNode(hasText(text(R.string.import_confirm)) and hasClickAction()).assertIsNotEnabled()
            assertEquals(listOf("Дача"), serverNames())
        }
    }

    @Test
    fun pastedTextIsNoLinkAndABrokenLinkShowsTheImportError() {
        openAddTab().use {
            paste("просто текст")
            waitForText(text(R.string.add_paste_not_link))
            paste("xgrkturn://share?wg=%5BInterface%5D")
            waitForText(text(R.string.import_error_title))
            click(R.string.import_error_ok)
            compose.waitUntil(5_000) { compose.onAllNodesWithText(text(R.string.import_error_title)).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun qrCodeOfALinkSeenByTheScannerOpensTheImport() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        openAddTab().use {
            click(R.string.add_from_qr_title)
            waitForText(text(R.string.scanner_hint))
            val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 360, 360)
            val pixels = IntArray(360 * 360) { if (matrix.get(it % 360, it / 360)) Color.BLACK else Color.WHITE }
            val image = Bitmap.createBitmap(pixels, 360, 360, Bitmap.Config.ARGB_8888)
            compose.runOnIdle { assertTrue(ShadowCameraStandIn.show(image)) }
            importSheetShowsTheLink()
        }
    }

    // Creating the server then opens its detail in the Settings tab, whose graph is not registered
    // in this build yet; that half of the job is left to the test of the merged Settings graph.
    @Test
    fun manualServerNeedsAName() {
        openAddTab().use {
            click(R.string.add_manual_title)
            compose.onNodeWithText(text(R.string.server_name_label)).performTextInput("  ")
            compose.onNodeWithText(text(R.string.add_manual_create)).assertIsNotEnabled()
            compose.onNodeWithText(text(R.string.server_name_label)).performTextInput("Офис")
            compose.onNodeWithText(text(R.string.add_manual_create)).assertIsEnabled()
        }
    }

    @Test
    fun restoreFromTheAddTabBringsBackAnExportedBackup() {
        val backup = runBlocking {
            prefs.addServer(Server("a", "Дом"))
            GlobalContext.get().get<BackupManager>().export("секрет").also { prefs.deleteServer("a") }
        }
        val uri = Uri.parse("content://documents/backup.bin")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(backup) }
        openAddTab().use { scenario ->
            compose.onNodeWithText(text(R.string.add_restore_title)).performScrollTo().performClick()
            scenario.onActivity {
                val picker = generateSequence { shadowOf(it).nextStartedActivityForResult }
                    .first { request -> request.intent.action == Intent.ACTION_OPEN_DOCUMENT }
                shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            compose.onNodeWithText(text(R.string.backup_password_label)).performTextInput("секрет")
            click(R.string.backup_restore_action)
            waitForText(text(R.string.backup_restore_ok, 1))
            assertEquals(listOf("Дом"), serverNames())
        }
    }
}
