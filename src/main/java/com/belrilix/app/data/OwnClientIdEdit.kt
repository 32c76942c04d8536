/*
 * Reads or creates the own client id inside a preferences edit and returns it through a reference.
 */
package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences

import com.belrilix.app.data.AppPreferences.Companion.OWN_CLIENT_ID
import com.belrilix.app.data.config.ClientId

import kotlin.jvm.internal.Ref

internal fun MutablePreferences.ownClientIdEdit(
    id: Ref.ObjectRef<String?>,
) {
    // A missing or invalid stored value is replaced by a generated id, which is also saved.
    val clientId = this[OWN_CLIENT_ID]?.takeIf { ClientId.isValid(it) }
            ?: ClientId.generate().also { this[OWN_CLIENT_ID] = it }
    id.element = clientId
}
