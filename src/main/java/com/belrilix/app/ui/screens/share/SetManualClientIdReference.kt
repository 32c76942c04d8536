/*
 * Forwards text to ShareViewModel.setManualClientId through a bound one-argument reference whose
 * receiver FunctionReferenceImpl holds.
 */
package com.belrilix.app.ui.screens.share

import com.belrilix.app.viewmodel.share.ShareViewModel

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetManualClientIdReference(
    receiver: Any?,
) : FunctionReferenceImpl(
        1,
        receiver,
        ShareViewModel::class.java,
        "setManualClientId",
        "setManualClientId(Ljava/lang/String;)V",
        0,
    ) {
    /**
     * Unlike the selectServer reference, this one takes a non-null String.
     */
    fun invoke(value: String) {
        (receiver as ShareViewModel).setManualClientId(value)
    }
}
