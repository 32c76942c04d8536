package com.belrilix.app.server

import androidx.compose.ui.test.junit4.ComposeTestRule

/** Lets the app's main-thread work run until [condition] holds. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        waitForIdle()
        Thread.sleep(20)
    }
}
