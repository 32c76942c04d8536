/*
 * Wraps an upstream Preferences flow so each value comes out through the transform. Every collect
 * call starts a fresh upstream collection.
 */
package com.belrilix.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PrefFlowMap<T>(
    private val upstream: Flow<Preferences>,
    private val transform: (Preferences) -> T,
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        upstream.collect(PrefFlowMapCollector(collector, transform))
    }
}
