/*
 * Forwards a SharedClient to ShareViewModel.reshareClient through a bound function reference.
 * Arity 1 and the descriptor tell the base class that the method takes one object and returns
 * void.
 */
package com.belrilix.app.ui.screens.share

import com.belrilix.app.data.share.SharedClient
import com.belrilix.app.viewmodel.share.ShareViewModel

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReshareClientReference(
    receiver: Any?,
) : FunctionReferenceImpl(
        1,
        receiver,
        ShareViewModel::class.java,
        "reshareClient",
        "reshareClient(Lcom/belrilix/app/data/share/SharedClient;)V",
        0,
    ) {
    /**
     * The SharedClient passes through unchanged, with no checks before the call.
     */
    fun invoke(value: SharedClient) {
        (receiver as ShareViewModel).reshareClient(value)
    }
}
