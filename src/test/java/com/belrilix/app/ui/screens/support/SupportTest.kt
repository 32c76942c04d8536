/*
 * Drives MainActivity's Support tab under Robolectric against BackendStandIn, an HTTP server on
 * loopback whose JSON state the app reads through its repositories. Each test signs in through the
 * Koin ClientRepository, or stays signed out, and may create tickets through SupportRepository
 * before launching the activity. It then acts through Compose semantics or the SupportViewModel.
 * Staff actions are played by calling addStaffReply and archiveTicket on the server's state, and
 * polling is advanced by moving the main looper's clock. File picks are answered from the
 * PickedFiles provider, which init registers before any test runs.
 */
package com.belrilix.app.ui.screens.support

import android.app.Activity
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belrilix.app.MainActivity
import com.belrilix.app.R
import com.belrilix.app.data.support.formatSupportTimestamp
import com.belrilix.app.domain.client.ClientRepository
import com.belrilix.app.domain.support.PendingAttachment
import com.belrilix.app.domain.support.SupportRepository
import com.belrilix.app.standin.BackendStandIn
import com.belrilix.app.standin.addStaffReply
import com.belrilix.app.standin.archiveTicket
import com.belrilix.app.viewmodel.support.SupportViewModel
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    /**
     * The rule launches no activity of its own: each test launches MainActivity through
     * ActivityScenario, and the rule finds whichever Compose hierarchy is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server on an ephemeral
     * port with state freshly read from the data file. usedByApp sets the belrilix.clientApi
     * property here, before any activity is launched.
     */
    private val standIn = BackendStandIn().usedByApp()
    /**
     * The last path segment, log.txt, is the display name that PickedFiles.query reports, so that
     * is the name the chip and the chat show.
     */
    private val log = Uri.parse("content://${PickedFiles.AUTHORITY}/log.txt")

    init {
        // Registering the provider under AUTHORITY routes content resolver calls on `log` to
        // PickedFiles.
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
    }

    /**
     * Clears belrilix.clientApi and stops the server, so the next test's instance starts from a
     * fresh port and fresh state.
     */
    @After
    fun stop() = standIn.close()

    private fun text(id: Int) = context.getString(id)

    /**
     * The /login route compares the password with the state's account, so demo/secret must exist
     * there; getOrThrow fails the test on any error.
     */
    private fun login() = runBlocking { GlobalContext.get().get<ClientRepository>().login("demo", "secret").getOrThrow() }

    /**
     * A getter, so the repository is looked up in the Koin container on each use.
     */
    private val repository get() = GlobalContext.get().get<SupportRepository>()

    /**
     * Every ticket made here starts with the same first message, "Ошибка при старте", which the
     * tests wait for when its chat opens; the ticket's id is returned.
     */
    private fun newTicket(subject: String, vararg files: PendingAttachment) = runBlocking {
        repository.createTicket(subject, "Ошибка при старте", files.toList()).getOrThrow().ticket.id
    }

    /** Starts the app on the Support tab. */
    private fun openSupport(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { compose.onNodeWithText(text(R.string.nav_support)).performClick() }

    /**
     * Polls the semantics tree for up to 10 s of real time. With substring set, a node whose text
     * only contains [value], such as a status line, also matches.
     */
    private fun waitFor(value: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(value, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The list and chat poll every 8 s: the main looper's clock is moved past one round. */
    private fun nextPoll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))

    /** Taps the attach button and picks the log file in the system picker. */
    private fun attachLog(scenario: ActivityScenario<MainActivity>) {
        compose.onNodeWithContentDescription(text(R.string.support_attach)).performClick()
        scenario.onActivity {
            // The attach button must have started ACTION_GET_CONTENT for a result; answering
            // RESULT_OK with `log` is what a user picking the file would return.
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(log))
        }
    }

    /** [value] is on screen in the chat, not in the draft. */
    private fun displayed(value: String) = runCatching { compose.onNode(hasText(value) and !hasSetTextAction()).assertIsDisplayed() }.isSuccess

    @Test
    fun loggedOutSupportAsksToLogInAndLeadsToProfile() {
        openSupport().use {
            // With no login the screen shows the sign-in prompt, and its button must leave the
            // Profile navigation item selected.
            compose.onNodeWithText(text(R.string.support_login_required)).assertExists()
            compose.onNodeWithText(text(R.string.support_go_profile)).performClick()
            compose.onNode(hasText(text(R.string.nav_profile)) and isSelected()).assertExists()
        }
    }

    @Test
    fun newTicketNeedsSubjectAndMessageThenOpensWithItsAttachmentAndIsListed() {
        login()
        // Robolectric's SystemClock follows the main looper's simulated clock. A list that waited
        // for the 8 s poll would therefore push the difference past 8 000.
        val started = SystemClock.uptimeMillis()
        openSupport().use { scenario ->
            waitFor(text(R.string.support_empty_title))
            // Signed in at start, the list loads at once, not at the first poll.
            assertTrue(SystemClock.uptimeMillis() - started < 8_000)
            compose.onNodeWithText(text(R.string.support_new_ticket), useUnmergedTree = true).performClick()
            // Validation goes in order: an empty form reports the subject first, and with a
            // subject but no text or file it reports the message.
            compose.onNodeWithText(text(R.string.support_create)).performClick()
            waitFor("Укажите тему")
            // Fields are indexed in tree order: 0 is the subject and 1 is the message.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("Не подключается")
            compose.onNodeWithText(text(R.string.support_create)).performClick()
            waitFor("Напишите сообщение или прикрепите файл")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("Ошибка при старте")
            attachLog(scenario)
            compose.onNodeWithText(text(R.string.support_create)).performClick()
            // The created ticket opens in its chat, the file sent with the message.
            waitFor(text(R.string.support_you))
            compose.onNodeWithText("log.txt").assertExists()
            compose.onNodeWithContentDescription(text(R.string.back)).performClick()
            waitFor("Не подключается")
            // Back on the list, the new row must carry the open status label.
            compose.onNodeWithText(text(R.string.support_status_open), substring = true).assertExists()
        }
    }

    @Test
    fun replySentStaffAnswerNotifiesAndTheNotificationOpensTheChat() {
        login()
        val id = newTicket("Не подключается")
        // The ticket's last message time comes as JSON null: the list shows its update time.
        val updated = synchronized(standIn) {
            standIn.state.getJSONObject("support").getJSONArray("tickets").getJSONObject(0)
                .put("last_message_at", JSONObject.NULL).getString("updated_at")
        }
        val tap = openSupport().use {
            waitFor("Не подключается")
            // The row must show updated_at formatted by formatSupportTimestamp, because
            // last_message_at is null.
            compose.onNodeWithText(formatSupportTimestamp(updated)).assertExists()
            compose.onNodeWithText("Не подключается").performClick()
            waitFor("Ошибка при старте")
            compose.onNode(hasSetTextAction()).performTextInput("Пробовал перезагрузить")
            compose.onNodeWithText(text(R.string.support_send)).performClick()
            // Two "you" labels: the first message from newTicket and the reply just sent.
            compose.waitUntil(10_000) { compose.onAllNodesWithText(text(R.string.support_you)).fetchSemanticsNodes().size == 2 }
            compose.onNodeWithContentDescription(text(R.string.back)).performClick()

            // The staff answer is added while the list is showing. Only the poll that nextPoll
            // triggers can bring in the awaiting_client status it sets.
            standIn.addStaffReply(id, "Обновите приложение")
            nextPoll()
            waitFor(text(R.string.support_status_staff_replied), substring = true)
            val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
            // Exactly one notification is expected, with the staff answer's body as its text.
            compose.waitUntil(5_000) { notifications.size() == 1 }
            val notification = notifications.allNotifications.single()
            assertEquals("Обновите приложение", shadowOf(notification).contentText)

            // The PendingIntent's saved intent becomes the value of use, so it is launched after
            // this scenario has closed.
            shadowOf(notification.contentIntent).savedIntent
        }
        // The tapped notification opens the app on this ticket's chat, the answer in it.
        ActivityScenario.launch<MainActivity>(tap).use { waitFor("Обновите приложение") }
    }

    @Test
    fun aChatTallerThanTheScreenBringsEachNewMessageIntoView() {
        login()
        val id = newTicket("Не подключается")
        standIn.addStaffReply(id, "Какая версия приложения?")
        standIn.addStaffReply(id, "Пришлите, пожалуйста, журнал")
        openSupport().use { scenario ->
            waitFor("Не подключается")
            compose.onNodeWithText("Не подключается").performClick()
            waitFor("Пришлите, пожалуйста, журнал")
            compose.onNode(hasSetTextAction()).performTextInput("Последняя")
            compose.onNodeWithText(text(R.string.support_send)).performClick()
            compose.waitUntil(10_000) { displayed("Последняя") }
            // A reply with only a file: once sent its chip leaves the draft and the file shows in the chat.
            attachLog(scenario)
            compose.onNodeWithText(text(R.string.support_send)).performClick()
            compose.waitUntil(10_000) {
                // The remove button belongs to the draft's file chip, so its absence shows that
                // sending cleared the draft.
                compose.onAllNodesWithContentDescription(text(R.string.support_remove)).fetchSemanticsNodes().isEmpty() && displayed("log.txt")
            }
            standIn.addStaffReply(id, "Спасибо, смотрим")
            nextPoll()
            compose.waitUntil(10_000) { displayed("Спасибо, смотрим") }
        }
    }

    @Test
    fun aLateAnswerForAnotherTicketLeavesTheOpenChatAlone() {
        login()
        val first = newTicket("Не подключается")
        // The second ticket is fetched in full so openChat receives its messages directly.
        val second = runBlocking { repository.getTicket(newTicket("Старый вопрос")).getOrThrow() }
        openSupport().use { scenario ->
            waitFor("Не подключается")
            compose.onNodeWithText("Не подключается").performClick()
            waitFor("Ошибка при старте")
            compose.onNode(hasSetTextAction()).performTextInput("Пробовал перезагрузить")
            lateinit var viewModel: SupportViewModel
            // The reply and a refresh are still on their way when the other ticket's chat opens.
            scenario.onActivity {
                // All of these run on the main thread in one turn. The send and the refresh for
                // the first chat are still in flight when openChat switches to the second ticket
                // and a draft is typed there.
                viewModel = it.getViewModel()
                viewModel.sendMessage()
                viewModel.refreshChat()
                viewModel.openChat(second.ticket.id, "Старый вопрос", second)
                viewModel.setDraft("Черновик")
            }
            // Once the backend holds two messages for the first ticket, the send has arrived.
            compose.waitUntil(10_000) { runBlocking { repository.getTicket(first).getOrThrow() }.messages.size == 2 }
            // Real time lets the responses finish on their background threads, and waitForIdle
            // then runs whatever they posted to the main looper.
            Thread.sleep(500)
            compose.waitForIdle()
            val chat = viewModel.chatState.value
            // None of those late results may change the chat that is now open: its id, its
            // subject, its draft and its messages must all be the second ticket's.
            assertEquals(listOf(second.ticket.id, "Старый вопрос", "Черновик"), listOf(chat.ticketId, chat.subject, chat.draft))
            assertEquals(second.messages, chat.messages)
        }
    }

    @Test
    fun attachmentOpensItsPreviewAndAnArchivedTicketIsReadOnlyInTheArchive() {
        login()
        // The declared size matches the bytes that openFile serves.
        val id = newTicket("Старый вопрос", PendingAttachment(log, "log.txt", "text/plain", PickedFiles.LOG.size.toLong()))
        standIn.archiveTicket(id)
        openSupport().use {
            // An archived ticket leaves the main list, so it shows the empty state and the ticket
            // is reached through the archive button.
            waitFor(text(R.string.support_empty_title))
            compose.onNodeWithContentDescription(text(R.string.support_archive)).performClick()
            waitFor("Старый вопрос")
            compose.onNodeWithText("Старый вопрос").performClick()
            waitFor(text(R.string.support_read_only))
            compose.onNodeWithText(text(R.string.support_send)).assertDoesNotExist()
            compose.onNodeWithText("log.txt").performClick()
            // The preview must show the file's text after its bytes went through the multipart
            // upload and came back from the attachment route.
            waitFor(PickedFiles.LOG.decodeToString())
        }
    }

    /** A document provider holding one text file, as the system file picker hands it to the app. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "text/plain"
        /**
         * The projection and filters are ignored: there is always one row, with the URI's last
         * segment as the name and LOG's byte count as the size.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any?>(uri.lastPathSegment, LOG.size)) }
        /**
         * Each call writes LOG to a new temp file, so every read starts from the full content.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File.createTempFile("picked", null).apply { writeBytes(LOG) }, ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Insert, update and delete do nothing; the provider is only read.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

        companion object {
            const val AUTHORITY = "com.belrilix.test.files"
            /**
             * Kotlin's toByteArray encodes as UTF-8, so the size above counts bytes rather than
             * characters, and decodeToString gives the text back.
             */
            val LOG = "Журнал: туннель не поднялся, код 42".toByteArray()
        }
    }
}
