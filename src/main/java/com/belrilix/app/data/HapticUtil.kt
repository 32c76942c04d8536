package com.belrilix.app.data

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** Тактильный отклик интерфейса. На устройстве без вибромотора ничего не делает. */
object HapticUtil {
    enum class Pattern { CLICK, TOGGLE_ON, TOGGLE_OFF, SELECTION, SUCCESS, ERROR, LAUNCH }

    fun perform(context: Context, pattern: Pattern) {
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        if (!vibrator.hasVibrator()) return
        vibrator.vibrate(effect(pattern))
    }

    // Short single pulses for taps and toggles, a double pulse for success and a triple one for
    // errors.
    private fun effect(pattern: Pattern): VibrationEffect = when (pattern) {
        Pattern.SELECTION -> VibrationEffect.createOneShot(8, VibrationEffect.DEFAULT_AMPLITUDE)
        Pattern.CLICK -> VibrationEffect.createOneShot(12, VibrationEffect.DEFAULT_AMPLITUDE)
        Pattern.TOGGLE_OFF -> VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE)
        Pattern.TOGGLE_ON -> VibrationEffect.createOneShot(22, VibrationEffect.DEFAULT_AMPLITUDE)
        Pattern.LAUNCH -> VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE)
        Pattern.SUCCESS -> VibrationEffect.createWaveform(longArrayOf(0, 15, 70, 25), -1)
        Pattern.ERROR -> VibrationEffect.createWaveform(longArrayOf(0, 30, 50, 30, 50, 30), -1)
    }
}
