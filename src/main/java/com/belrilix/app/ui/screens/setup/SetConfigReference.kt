/*
 * Function object that passes each SetupConfigDraft it receives unchanged to the view model's
 * setConfig.
 */
package com.belrilix.app.ui.screens.setup

import com.belrilix.app.viewmodel.server.ServerSetupViewModel
import com.belrilix.app.viewmodel.server.SetupConfigDraft

internal class SetConfigReference(private val viewModel: ServerSetupViewModel) :
    (SetupConfigDraft) -> Unit {
    /**
     * Takes the whole draft, not a single field.
     */
    override fun invoke(draft: SetupConfigDraft) {
        viewModel.setConfig(draft)
    }
}
