package com.belrilix.app.data

// Privacy mode can only be turned off while developer mode is enabled.
internal suspend fun combinePrivacyMode(stored: Boolean, developer: Boolean): Boolean {
    // Example: stored=false with developer=false yields true, because the stored value is ignored.
    return if (developer) stored else true
}
