/*
 * Hands a String to ShareViewModel.setUserName through a bound function reference whose receiver
 * is the view model.
 */
package com.belrilix.app.ui.screens.share

import com.belrilix.app.viewmodel.share.ShareViewModel

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetUserNameReference(
    receiver: Any?,
) : FunctionReferenceImpl(
        1,
        receiver,
        ShareViewModel::class.java,
        "setUserName",
        "setUserName(Ljava/lang/String;)V",
        0,
    ) {
    /**
     * Any String, including an empty one, is passed on without change.
     */
    fun invoke(value: String) {
        (receiver as ShareViewModel).setUserName(value)
    }
}
