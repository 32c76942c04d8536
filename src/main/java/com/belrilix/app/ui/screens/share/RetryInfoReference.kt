/*
 * Lets the UI trigger ShareViewModel.retryInfo through a bound reference that holds the view model
 * and calls it with no arguments.
 */
package com.belrilix.app.ui.screens.share

import com.belrilix.app.viewmodel.share.ShareViewModel

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to ShareViewModel.retryInfo. Arity 0 matches the no-argument
 * descriptor.
 */
internal class RetryInfoReference(
    receiver: Any?,
) : FunctionReferenceImpl(
        0,
        receiver,
        ShareViewModel::class.java,
        "retryInfo",
        "retryInfo()V",
        0,
    ) {
    /**
     * Returns nothing, and any exception from retryInfo propagates to the caller.
     */
    fun invoke() {
        (receiver as ShareViewModel).retryInfo()
    }
}
