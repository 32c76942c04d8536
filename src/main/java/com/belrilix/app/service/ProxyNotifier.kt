/*
 * Builds and refreshes the proxy service's ongoing notification. update reduces a status to what
 * the notification shows: phase, active and total streams, and receive and send rates divided by
 * 1024. It posts a rebuilt notification only when that reduced list differs from the last one
 * posted. build registers the low-importance "proxy" channel again, chooses the text by phase, and
 * adds an action that opens the app and a stop action. The stop action is a broadcast to
 * ProxyReceiver with the same STOP_PROXY action string that ProxyReceiver handles.
 */
package com.belrilix.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.belrilix.app.R
import com.belrilix.app.domain.proxy.ProxyPhase
import com.belrilix.app.domain.proxy.ProxyStatus

/**
 * То, что видно в шторке: фаза, активные и всего потоков, скорость (Кбайт/с).
 */
private fun ProxyStatus.visible() = listOf(phase, active, total, rxRate / 1024, txRate / 1024)

/** Шторка прокси-сервиса: канал «proxy», состояние ядра и кнопка «Остановить». */
class ProxyNotifier(private val context: Context) {
    // Holds the last visible list that was posted. It is null before the first update, so the
    // first call always posts. It is set before notify, so if notify throws SecurityException, the
    // same status is not posted again.
    private var shown: List<Any>? = null

    /** Перерисовывает шторку, только если изменилось видимое в ней. */
    fun update(status: ProxyStatus, tunnelMode: Boolean) {
        val visible = status.visible()
        // Compares the lists element by element. Changes only to fields outside visible() never
        // reach the notification.
        if (visible == shown) return
        shown = visible
        try {
            NotificationManagerCompat.from(context).notify(ID, build(status, tunnelMode))
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS не выдано — шторку не обновляем.
        }
    }

    fun build(status: ProxyStatus, tunnelMode: Boolean): Notification {
        // This runs on every build. Creating a channel whose ID already exists only updates its
        // name, so repeated calls leave the channel's importance as it was.
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notif_channel_proxy),
            NotificationManager.IMPORTANCE_LOW,
        )
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        // Connected shows stream counts and rates. Captcha and Error have their own strings. An
        // error with null text is formatted as an empty string. Any other phase shows the
        // connecting text.
        val text = when (status.phase) {
            ProxyPhase.Connected -> context.getString(
                R.string.notif_proxy_threads_format,
                status.active, status.total, status.rxRate / 1024, status.txRate / 1024,
            )
            ProxyPhase.Captcha -> context.getString(R.string.proxy_captcha_required)
            ProxyPhase.Error -> context.getString(
                if (tunnelMode) R.string.notif_proxy_wireguard_error else R.string.notif_proxy_connect_error,
                status.error.orEmpty(),
            )
            else -> context.getString(R.string.notif_proxy_connecting)
        }
        val open = PendingIntent.getActivity(
            context, 0, context.packageManager.getLaunchIntentForPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Its action string must stay equal to the one ProxyReceiver matches, or the stop button
        // does nothing.
        val stop = PendingIntent.getBroadcast(
            context, 0,
            Intent(context, ProxyReceiver::class.java).setAction("com.xgrk.turn.STOP_PROXY"),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Ongoing keeps the user from swiping the notification away. Alerting once keeps frequent
        // rate updates silent.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.vpn_key_24px)
            .setContentTitle(context.getString(R.string.notif_proxy_title))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(R.drawable.stop_24px, context.getString(R.string.notif_proxy_stop_action), stop)
            .build()
    }

    companion object {
        /**
         * A fixed ID, so each notify replaces the same notification instead of adding a new one.
         */
        const val ID = 1
        private const val CHANNEL_ID = "proxy"
    }
}
