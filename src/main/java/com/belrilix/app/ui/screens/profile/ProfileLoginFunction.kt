/*
 * Wraps the view model's login call as a no-argument function object for callers.
 */
package com.belrilix.app.ui.screens.profile

import com.belrilix.app.viewmodel.profile.ProfileViewModel

internal class ProfileLoginFunction(private val receiver: ProfileViewModel) :
    Function0<kotlin.Unit> {
    override fun invoke() {
        receiver.login()
    }
}
