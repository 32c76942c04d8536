package com.belrilix.app.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

// Read failures fall back to empty preferences; anything else is rethrown.
internal suspend fun FlowCollector<Preferences>.emitEmptyOnIOException(throwable: Throwable) {
    // Only IOException is recoverable, so cancellation and every other error still propagate.
    if (throwable is IOException) {
        emit(emptyPreferences())
    } else {
        throw throwable
    }
}
