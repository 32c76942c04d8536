/*
 * Holds the SSH setup screen's title text, back arrow icon, connect button label and host icon as
 * top-level composable lambdas. Each is created once and can be passed as a slot argument, with
 * text drawn from string resources.
 */
package com.belrilix.app.ui.screens.sshsetup

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.belrilix.app.R

internal val connectToServerTextLambda: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.connect_to_server))
}

internal val backIconLambda: @Composable () -> Unit = @Composable {
    Icon(
        painter = painterResource(R.drawable.arrow_back_24px),
        contentDescription = stringResource(R.string.back),
    )
}

internal val connectButtonTextLambda: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.connect_btn))
}

/**
 * The null content description marks this icon as decorative, so accessibility services skip it.
 */
internal val hostIconLambda: @Composable () -> Unit = @Composable {
    Icon(painter = painterResource(R.drawable.host_24px), contentDescription = null)
}
