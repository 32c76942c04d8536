/*
 * Picks the colour scheme and the motion scheme for the Compose tree and publishes the
 * reduced-motion flag through LocalReducedMotion. The colour scheme comes from the system dark
 * setting, the Android version and the dynamicColor switch. The motion scheme comes from the
 * system animator duration scale. Content inside sees the Material theme and the flag together,
 * because the flag's provider wraps MaterialTheme.
 */
package com.belrilix.app.ui.theme

import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/** true — анимации отключены в системе: компоненты показываются без движения. */
val LocalReducedMotion = staticCompositionLocalOf { false }

/**
 * Fixed light palette, used when dynamic colour is off or the device is below Android 12; any role
 * not listed keeps the Material 3 light default.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1565C0),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E3FF),
    onPrimaryContainer = Color(0xFF001B3E),
    secondary = Color(0xFF555F71),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD9E3F8),
    onSecondaryContainer = Color(0xFF121C2B),
    tertiary = Color(0xFF6E5676),
    background = Color(0xFFF9F9FF),
    surface = Color(0xFFF9F9FF),
)

/**
 * Fixed dark palette, reached by the second branch below when darkTheme is true and no dynamic
 * scheme applies.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFA9C7FF),
    onPrimary = Color(0xFF003063),
    primaryContainer = Color(0xFF0F4A8C),
    onPrimaryContainer = Color(0xFFD6E3FF),
    secondary = Color(0xFFBDC7DC),
    onSecondary = Color(0xFF273141),
    secondaryContainer = Color(0xFF3E4759),
    onSecondaryContainer = Color(0xFFD9E3F8),
    tertiary = Color(0xFFDABDE2),
    background = Color(0xFF111318),
    surface = Color(0xFF111318),
)

/**
 * Тема приложения: светлая или тёмная схема, на Android 12+ — цвета из обоев при [dynamicColor].
 * Движение — выразительная схема Material 3, кроме случая, когда анимации выключены в системе.
 */
@Composable
fun BelriLixTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Branch order matters: wallpaper colours win whenever dynamicColor is on and the SDK is 31
    // (S) or higher. For example, API 30 with darkTheme true falls through to DarkColors.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        darkTheme -> DarkColors
        else -> LightColors
    }
    // The scale defaults to 1 when unset, and only an exact 0 counts as reduced, so a scale of 0.5
    // still animates. The value is read each time this composable runs; no listener watches it for
    // later changes.
    val reducedMotion = Settings.Global.getFloat(
        context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
    ) == 0f
    // The same flag that chose the motion scheme is provided to the content, so custom components
    // and Material components agree.
    CompositionLocalProvider(LocalReducedMotion provides reducedMotion) {
        MaterialTheme(
            colorScheme = colorScheme,
            motionScheme = if (reducedMotion) MotionScheme.standard() else MotionScheme.expressive(),
            content = content,
        )
    }
}
