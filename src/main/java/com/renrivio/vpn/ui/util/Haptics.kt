/*
 * Plays a short tap vibration, choosing both the vibrator lookup and the effect by API level.
 */
package com.renrivio.vpn.ui.util

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Short haptic feedback for taps. */
object Haptics {
    /** A short vibration tick; does nothing on devices without a vibrator. */
    fun tick(context: Context) {
        // API 31 and up reach the vibrator through VibratorManager; older releases ask for
        // Vibrator directly.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            context.getSystemService(Vibrator::class.java)
        }
        if (vibrator == null || !vibrator.hasVibrator()) return
        // API 29 and up use the predefined tick; earlier ones fall back to a 10 ms one-shot at
        // default amplitude.
        val effect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)
        } else {
            VibrationEffect.createOneShot(10L, VibrationEffect.DEFAULT_AMPLITUDE)
        }
        vibrator.vibrate(effect)
    }
}
