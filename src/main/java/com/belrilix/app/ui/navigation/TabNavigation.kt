package com.belrilix.app.ui.navigation

import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/**
 * Switches to the tab whose graph is [route]. The tab being left keeps its back stack and the tab
 * being opened gets its saved stack back. Callable both as `nav.navigateToTab(route)` and as
 * `navigateToTab(nav, route)`.
 */
val navigateToTab: NavHostController.(route: Any) -> Unit = { route ->
    navigate(route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** True while this entry is on screen and settled, so a tap during a transition is ignored. */
fun NavBackStackEntry.isResumed(): Boolean = lifecycle.currentState == Lifecycle.State.RESUMED
