/*
 * Top-level composable lambdas supply the server management screen's title, back and overflow
 * icons, change-server label, host icon and a sync-off warning banner. Each val holds one lambda,
 * created when the file is initialized, so callers pass the same object every time. The banner
 * lambda wraps the banner text lambda in an error-coloured surface.
 */
package com.belrilix.app.ui.screens.servermanagement

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.belrilix.app.ui.theme.Spacing

/**
 * Static composable content shared by the server management screen.
 */
internal val providerServerSettingsTitle: @Composable () -> Unit = {
  Text(text = stringResource(id = com.belrilix.app.R.string.provider_server_settings))
}

/**
 * Unlike hostIcon, this icon has a content description, so accessibility services announce it.
 */
internal val backIcon: @Composable () -> Unit = {
  Icon(
      painter = painterResource(id = com.belrilix.app.R.drawable.arrow_back_24px),
      contentDescription = stringResource(id = com.belrilix.app.R.string.back),
  )
}

/**
 * Uses the same change_server string as changeServerText, as its content description.
 */
internal val changeServerIcon: @Composable () -> Unit = {
  Icon(
      painter = painterResource(id = com.belrilix.app.R.drawable.more_vert_24px),
      contentDescription = stringResource(id = com.belrilix.app.R.string.change_server),
  )
}

internal val changeServerText: @Composable () -> Unit = {
  Text(text = stringResource(id = com.belrilix.app.R.string.change_server))
}

/**
 * A null content description marks this icon as decorative for accessibility services.
 */
internal val hostIcon: @Composable () -> Unit = {
  Icon(painter = painterResource(id = com.belrilix.app.R.drawable.host_24px), contentDescription = null)
}

/**
 * Padding and onErrorContainer colour are set here so the text reads on the errorContainer surface
 * drawn by syncOffBanner.
 */
internal val syncOffBannerText: @Composable () -> Unit = {
  Text(
      text = stringResource(id = com.belrilix.app.R.string.sync_off_banner),
      modifier = Modifier.padding(Spacing.lg),
      color = MaterialTheme.colorScheme.onErrorContainer,
      style = MaterialTheme.typography.bodyMedium,
  )
}

// Content of the AnimatedVisibility that shows the sync-off warning.
internal val syncOffBanner: @Composable AnimatedVisibilityScope.() -> Unit = {
  Surface(
      modifier = Modifier.fillMaxWidth(),
      shape = MaterialTheme.shapes.large,
      color = MaterialTheme.colorScheme.errorContainer,
  ) {
    // The surface sets only width, shape and fill; the inner spacing comes from the text's own
    // padding.
    syncOffBannerText()
  }
}
