/*
 * Empties the app's cache directory but keeps the directory itself.
 */
package com.belrilix.app.viewmodel.settings

internal class CacheCleaner(
    private val viewModel: SettingsViewModel,
) {
    suspend operator fun invoke() {
        // A null listing skips deletion entirely.
        viewModel.appContext.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
