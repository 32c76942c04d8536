/*
 * Wraps ShareViewModel.askRevokeClient in a bound one-argument function reference, so UI code can
 * hold a single object that forwards a SharedClient to the view model.
 */
package com.belrilix.app.ui.screens.share

import com.belrilix.app.data.share.SharedClient
import com.belrilix.app.viewmodel.share.ShareViewModel

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AskRevokeClientReference(
    receiver: Any?,
) : FunctionReferenceImpl(
        1,
        receiver,
        ShareViewModel::class.java,
        "askRevokeClient",
        "askRevokeClient(Lcom/belrilix/app/data/share/SharedClient;)V",
        0,
    ) {
    /**
     * The cast throws unless the bound receiver is a ShareViewModel.
     */
    fun invoke(value: SharedClient) {
        (receiver as ShareViewModel).askRevokeClient(value)
    }
}
