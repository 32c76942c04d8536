/*
 * Receives each Preferences value, applies the transform, and passes the result downstream in
 * order. If the transform throws, the error propagates upstream.
 */
package com.belrilix.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PrefFlowMapCollector<T>(
    private val downstream: FlowCollector<T>,
    private val transform: (Preferences) -> T,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(transform(value))
    }
}
