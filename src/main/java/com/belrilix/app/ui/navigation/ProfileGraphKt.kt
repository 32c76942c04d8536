package com.belrilix.app.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation

public fun NavGraphBuilder.profileGraph() {
    // Navigating to ProfileGraph opens Profile, so Profile must be declared below.
    navigation<ProfileGraph>(startDestination = Profile) {
        composable<Profile> {
            ProfilesScreen()
        }

    }
}
