/*
 * Pairs a token string with a login as one immutable value compared by content.
 */
package com.belrilix.app.data.client

data class ClientSession(
    val token: String,
    val login: String,
)
