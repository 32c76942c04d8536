/*
 * Reads the installed app's version name for Compose, remembered per package name so the package
 * manager is queried once; a missing name or any thrown error gives "-".
 */
package com.belrilix.app.ui.screens.settings

import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberAppVersion(): String {
    val context = LocalContext.current
    return remember(context.packageName) {
        try {
            // From Android 13 on, flags go through PackageInfoFlags; older releases take the
            // int-flags overload.
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            info.versionName ?: "-"
        } catch (_: Throwable) {
            "-"
        }
    }
}
