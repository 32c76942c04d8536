/*
 * Adapts setLogin into a one-argument function, passing each received string unchanged to the view
 * model.
 */
package com.belrilix.app.ui.screens.profile

import com.belrilix.app.viewmodel.profile.ProfileViewModel

internal class ProfileSetLoginFunction(private val receiver: ProfileViewModel) :
    Function1<String, kotlin.Unit> {
    override fun invoke(p0: String) {
        receiver.setLogin(p0)
    }
}
