/*
 * Function object that forwards each call to the view model's rollListenPort.
 */
package com.belrilix.app.ui.screens.setup

import com.belrilix.app.viewmodel.server.ServerSetupViewModel

internal class RollListenPortReference(private val viewModel: ServerSetupViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.rollListenPort()
    }
}
