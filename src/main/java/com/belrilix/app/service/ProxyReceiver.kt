/*
 * Turns two broadcast actions into start and stop calls on the launcher taken from Koin.
 */
package com.belrilix.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.belrilix.app.domain.proxy.ProxyServiceLauncher

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Принимает внешние команды туннеля и делегирует запуск/остановку
 * через [ProxyServiceLauncher].
 *
 * Действия:
 *   com.xgrk.turn.START_PROXY  → launcher.start()
 *   com.xgrk.turn.STOP_PROXY   → launcher.stop()
 */
class ProxyReceiver : BroadcastReceiver(), KoinComponent {

    /**
     * Resolved from Koin the first time onReceive reads it, not when the receiver is created.
     */
    private val launcher: ProxyServiceLauncher by inject()

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action, or a null action, is ignored.
        when (intent.action) {
            "com.xgrk.turn.START_PROXY" -> launcher.start()
            "com.xgrk.turn.STOP_PROXY"  -> launcher.stop()
            else -> Unit
        }
    }
}
