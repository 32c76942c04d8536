package com.belrilix.app.ui.screens.share

import com.belrilix.app.viewmodel.share.ShareViewModel

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target and descriptor as SelectServerReference: selectServer(String) on the bound
 * ShareViewModel.
 */
internal class SelectServerReference2(
    receiver: Any?,
) : FunctionReferenceImpl(
        1,
        receiver,
        ShareViewModel::class.java,
        "selectServer",
        "selectServer(Ljava/lang/String;)V",
        0,
    ) {
    /**
     * A receiver that is not a ShareViewModel throws ClassCastException here.
     */
    fun invoke(value: String?) {
        (receiver as ShareViewModel).selectServer(value)
    }
}
