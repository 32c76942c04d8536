/*
 * Shows one local notification per support ticket, and tapping it reopens MainActivity with the
 * ticket id and subject as extras. notifyNewMessage first ensures the channel exists, then builds
 * the PendingIntent and the notification, both keyed by ticketId. A newer message for the same
 * ticket therefore replaces the earlier notification instead of adding another.
 */
package com.belrilix.app.domain.support

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.belrilix.app.MainActivity
import com.belrilix.app.R

/**
 * Локальные нотификации для входящих сообщений поддержки.
 *
 * Канал создаётся при каждом notifyNewMessage. Без разрешения
 * POST_NOTIFICATIONS notify() молча игнорится (try/catch SecurityException ниже).
 */
class SupportNotifier(private val context: Context) {

    /**
     * Returns early below API 26, where channels do not exist. Calling it again with the same
     * CHANNEL_ID does not create a second channel, so calling it on every message is harmless.
     */
    fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java)!!
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.support_notif_channel),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        channel.description = context.getString(R.string.support_notif_channel_desc)
        nm.createNotificationChannel(channel)
    }

    fun notifyNewMessage(ticketId: Int, subject: String, preview: String) {
        createChannel()
        val open = Intent(context, MainActivity::class.java).apply {
            // With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity instance receives the
            // intent through onNewIntent instead of a new instance being started.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_TICKET_ID, ticketId)
            putExtra(EXTRA_TICKET_SUBJECT, subject)
        }
        // Using ticketId as the request code gives each ticket its own PendingIntent.
        // UPDATE_CURRENT refreshes the extras when a ticket's intent is reused.
        val pending = PendingIntent.getActivity(
            context,
            ticketId,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The preview is cut to 120 characters. A blank preview falls back to the default text
        // string.
        val text = preview.take(120).ifBlank { context.getString(R.string.support_notif_default_text) }
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_support)
            .setContentTitle(context.getString(R.string.support_notif_title))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text).setSummaryText(subject))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        try {
            // The offset keeps these ids in their own range, so ticket 7 is posted as id 20007.
            NotificationManagerCompat.from(context).notify(NOTIF_BASE + ticketId, notif)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS не выдано — тихо игнорим.
        }
    }

    companion object {
        const val CHANNEL_ID = "SupportMessages"
        const val EXTRA_TICKET_ID = "support_ticket_id"
        const val EXTRA_TICKET_SUBJECT = "support_ticket_subject"
        private const val NOTIF_BASE = 20000
    }
}
