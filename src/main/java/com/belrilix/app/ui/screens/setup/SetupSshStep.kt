package com.belrilix.app.ui.screens.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.belrilix.app.R
import com.belrilix.app.ui.screens.sshsetup.ConnectionProgressCard
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.server.SetupSshDraft

/** The SSH form; while the check runs, its progress instead. */
@Composable
internal fun SetupSshStep(
    state: SetupSshDraft,
    checking: Boolean,
    error: String?,
    showErrors: Boolean,
    onFieldChanged: (SetupSshDraft) -> Unit,
    step: Int = 0,
) {
    if (checking) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
            content = checkingSshContent,
        )
        val steps = listOf(R.string.step_connecting, R.string.step_auth, R.string.step_ssh_check)
        ConnectionProgressCard(stringResource(steps[step.coerceIn(0, 2)]))
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
        SetupField(state.host, { onFieldChanged(state.copy(host = it)) }, R.string.server_ip_label,
            showErrors && state.host.isBlank(), placeholder = R.string.server_ip_placeholder)
        SetupField(state.port, { onFieldChanged(state.copy(port = it)) }, R.string.ssh_port,
            showErrors && state.port.toIntOrNull() !in 1..65535, KeyboardType.Number)
        SetupField(state.username, { onFieldChanged(state.copy(username = it)) }, R.string.username,
            showErrors && state.username.isBlank())
        Text(stringResource(R.string.auth_method_label), style = MaterialTheme.typography.labelLarge)
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            listOf(R.string.password, R.string.private_key).forEachIndexed { i, label ->
                SegmentedButton(
                    selected = state.useKey == (i == 1),
                    onClick = { onFieldChanged(state.copy(useKey = i == 1)) },
                    shape = SegmentedButtonDefaults.itemShape(i, 2),
                ) { Text(stringResource(label)) }
            }
        }
        if (state.useKey) {
            SetupField(state.privateKey, { onFieldChanged(state.copy(privateKey = it)) }, R.string.private_key_pem,
                showErrors && state.privateKey.isBlank(), placeholder = R.string.private_key_placeholder, singleLine = false)
        } else {
            SetupField(state.password, { onFieldChanged(state.copy(password = it)) }, R.string.password,
                showErrors && state.password.isEmpty(), KeyboardType.Password)
        }
        SetupField(state.sudoPassword, { onFieldChanged(state.copy(sudoPassword = it)) }, R.string.sudo_password,
            false, KeyboardType.Password, placeholder = R.string.sudo_password_hint)
        if (error != null) {
            Text(
                stringResource(R.string.error_ssh_generic) + "\n" + error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** A labelled field of the setup forms; a required field left wrong shows [R.string.setup_field_required]. */
@Composable
internal fun SetupField(
    value: String,
    onChange: (String) -> Unit,
    label: Int,
    isError: Boolean,
    keyboard: KeyboardType = KeyboardType.Text,
    placeholder: Int? = null,
    singleLine: Boolean = true,
    supporting: String? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        placeholder = placeholder?.let { { Text(stringResource(it)) } },
        isError = isError,
        supportingText = when {
            isError -> { { Text(stringResource(R.string.setup_field_required)) } }
            supporting != null -> { { Text(supporting) } }
            else -> null
        },
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        visualTransformation = if (keyboard == KeyboardType.Password) PasswordVisualTransformation()
        else VisualTransformation.None,
    )
}
