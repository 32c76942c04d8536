/*
 * Wraps a string flow so that each collected value is passed on unchanged to the downstream
 * collector, with a new forwarding collector created on every collect call.
 */
package com.belrilix.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PassThroughStringFlow(private val flow: Flow<String>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(Collector(collector))
    }

    private class Collector(private val unsafeFlow: FlowCollector<String>) : FlowCollector<String> {
        override suspend fun emit(value: String) {
            unsafeFlow.emit(value)
        }
    }
}
