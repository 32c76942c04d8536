package com.belrilix.app

import org.koin.core.context.stopKoin

/** Robolectric uses this in place of BelriLixApp: each test starts from a fresh Koin. */
class TestBelriLixApp : BelriLixApp() {
    override fun onCreate() {
        stopKoin()
        super.onCreate()
    }
}
