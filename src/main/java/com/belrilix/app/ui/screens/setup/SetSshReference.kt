/*
 * Implements the one-argument function type directly, so setSsh can be passed wherever a
 * SetupSshDraft callback is expected.
 */
package com.belrilix.app.ui.screens.setup

import com.belrilix.app.viewmodel.server.ServerSetupViewModel
import com.belrilix.app.viewmodel.server.SetupSshDraft

// Ссылка на ServerSetupViewModel.setSsh для колбэка SSH-драфта.
internal class SetSshReference(private val viewModel: ServerSetupViewModel) :
    (SetupSshDraft) -> Unit {
    override fun invoke(draft: SetupSshDraft) {
        viewModel.setSsh(draft)
    }
}
