package com.belrilix.app.data

import com.belrilix.app.data.server.Server
import com.belrilix.app.data.server.ServerOpts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps the active server to its options, falling back to defaults when there is none.
internal class AppPreferencesServerOptsFlow(private val flow: Flow<Server?>) : Flow<ServerOpts> {
    override suspend fun collect(collector: FlowCollector<ServerOpts>) {
        flow.collect(Collector(collector))
    }

    private class Collector(private val unsafeFlow: FlowCollector<ServerOpts>) : FlowCollector<Server?> {
        override suspend fun emit(value: Server?) {
            // A null server yields a fresh ServerOpts() default, so collectors always receive
            // non-null options.
            unsafeFlow.emit(value?.opts ?: ServerOpts())
        }
    }
}
