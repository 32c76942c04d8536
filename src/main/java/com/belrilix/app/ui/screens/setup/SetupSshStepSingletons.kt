package com.belrilix.app.ui.screens.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import com.belrilix.app.R
import com.belrilix.app.ui.components.BusyProgressIndicator
import com.belrilix.app.ui.theme.Spacing

// Progress content shown while the SSH connection is being checked.
internal val checkingSshContent: @Composable () -> Unit = { Column(modifier = Modifier.padding(Spacing.xxl), verticalArrangement = Arrangement.spacedBy(Spacing.xl), horizontalAlignment = Alignment.CenterHorizontally) { BusyProgressIndicator(); Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(Spacing.xs)) { Text(text = stringResource(R.string.setup_checking_ssh), style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center); Text(text = stringResource(R.string.setup_checking_ssh_desc), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center) } } }
