/*
 * Groups compile-time string constants for the backend base address and for identifying this
 * Android client.
 */
package com.belrilix.app.data.client

object ClientApi {
    const val BASE_URL = "https://back.acme.example"
    const val CLIENT_KIND = "acme-android"
    const val CLIENT_APP_HEADER = "android"
    const val USER_AGENT_PREFIX = "Acme-Android"
}
