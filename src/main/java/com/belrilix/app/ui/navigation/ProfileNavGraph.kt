/*
 * Registers the profile tab graph. Its single destination shows ProfileScreen with the one
 * ProfileViewModel passed in, so that view model is not scoped to the back stack entry.
 */
package com.belrilix.app.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import com.belrilix.app.ui.screens.profile.ProfileScreen
import com.belrilix.app.viewmodel.profile.ProfileViewModel

public fun NavGraphBuilder.profileGraph(profileViewModel: ProfileViewModel) {
    // Navigating to ProfileGraph opens Profile, so Profile must be declared below.
    navigation<ProfileGraph>(startDestination = Profile) {
        composable<Profile> {
            ProfileScreen(viewModel = profileViewModel)
        }

    }
}
