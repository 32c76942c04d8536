/*
 * Bound reference to ShareViewModel.resharePeer that carries the view model as its receiver; it is
 * the WgPeer counterpart of the client reshare reference.
 */
package com.belrilix.app.ui.screens.share

import com.belrilix.app.data.share.WgPeer
import com.belrilix.app.viewmodel.share.ShareViewModel

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 must match the single WgPeer parameter in the descriptor.
 */
internal class ResharePeerReference(
    receiver: Any?,
) : FunctionReferenceImpl(
        1,
        receiver,
        ShareViewModel::class.java,
        "resharePeer",
        "resharePeer(Lcom/belrilix/app/data/share/WgPeer;)V",
        0,
    ) {
    fun invoke(value: WgPeer) {
        (receiver as ShareViewModel).resharePeer(value)
    }
}
