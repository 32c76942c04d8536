/*
 * Bound one-argument reference that passes a Boolean to ShareViewModel.setShareMode.
 */
package com.belrilix.app.ui.screens.share

import com.belrilix.app.viewmodel.share.ShareViewModel

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * In the descriptor, Z stands for the primitive boolean parameter and V for the void return.
 */
internal class SetShareModeReference(
    receiver: Any?,
) : FunctionReferenceImpl(
        1,
        receiver,
        ShareViewModel::class.java,
        "setShareMode",
        "setShareMode(Z)V",
        0,
    ) {
    fun invoke(value: Boolean) {
        (receiver as ShareViewModel).setShareMode(value)
    }
}
