package com.belrilix.app.domain.proxy

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.belrilix.app.service.ProxyService

/** Запускает и останавливает [ProxyService]; ничего не ждёт, так что годится и для BroadcastReceiver. */
class ProxyServiceLauncher(private val context: Context) {
    fun start() {
        ContextCompat.startForegroundService(context, Intent(context, ProxyService::class.java))
    }

    fun stop() {
        context.stopService(Intent(context, ProxyService::class.java))
    }
}
