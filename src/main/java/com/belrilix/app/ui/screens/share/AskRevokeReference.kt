/*
 * Bound one-argument reference to ShareViewModel.askRevoke: the base class stores the receiver
 * given at construction, and invoke hands a WgPeer to it.
 */
package com.belrilix.app.ui.screens.share

import com.belrilix.app.data.share.WgPeer
import com.belrilix.app.viewmodel.share.ShareViewModel

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AskRevokeReference(
    receiver: Any?,
) : FunctionReferenceImpl(
        1,
        receiver,
        ShareViewModel::class.java,
        "askRevoke",
        "askRevoke(Lcom/belrilix/app/data/share/WgPeer;)V",
        0,
    ) {
    /**
     * The receiver is cast on each call, so a receiver of the wrong type fails here rather than at
     * construction.
     */
    fun invoke(value: WgPeer) {
        (receiver as ShareViewModel).askRevoke(value)
    }
}
