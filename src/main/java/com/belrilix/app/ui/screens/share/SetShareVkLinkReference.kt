/*
 * Bound reference that forwards a Boolean toggle to ShareViewModel.setShareVkLink. It is built
 * like the setShareMode reference, with the same Z descriptor.
 */
package com.belrilix.app.ui.screens.share

import com.belrilix.app.viewmodel.share.ShareViewModel

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetShareVkLinkReference(
    receiver: Any?,
) : FunctionReferenceImpl(
        1,
        receiver,
        ShareViewModel::class.java,
        "setShareVkLink",
        "setShareVkLink(Z)V",
        0,
    ) {
    /**
     * The receiver cast runs on every call.
     */
    fun invoke(value: Boolean) {
        (receiver as ShareViewModel).setShareVkLink(value)
    }
}
