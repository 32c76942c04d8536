/*
 * Runs the view model's cloud config sync as a callable object.
 */
package com.belrilix.app.viewmodel.settings

internal class CloudConfigSync(
    private val viewModel: SettingsViewModel,
) {
    suspend operator fun invoke() = viewModel.runCloudConfigSync()
}
