/*
 * Bound reference to ShareViewModel.selectServer that takes a nullable String. The descriptor
 * names only java/lang/String because JVM signatures carry no nullability.
 */
package com.belrilix.app.ui.screens.share

import com.belrilix.app.viewmodel.share.ShareViewModel

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectServerReference(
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
     * A null value is forwarded as is.
     */
    fun invoke(value: String?) {
        (receiver as ShareViewModel).selectServer(value)
    }
}
