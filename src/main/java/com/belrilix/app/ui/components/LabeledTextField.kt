/*
 * Wraps a Material3 outlined text field that fills the width, stays on one line and reads its
 * label, placeholder and supporting text from string resources. The caller owns the value and
 * receives each edit through onValueChange.
 */
package com.belrilix.app.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/** Поле ввода с подписью, примером и пояснением из ресурсов; в режиме приватности только для чтения. */
@Composable
fun LabeledTextField(
    value: String,
    onValueChange: (String) -> Unit,
    @StringRes label: Int,
    @StringRes placeholder: Int,
    @StringRes support: Int,
    privacyMode: Boolean,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // In read-only mode the text is still shown and can be focused and selected, but typing
    // produces no edits, so onValueChange is not reached while privacyMode is true.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        readOnly = privacyMode,
        singleLine = true,
        label = { Text(stringResource(label)) },
        placeholder = { Text(stringResource(placeholder)) },
        supportingText = { Text(stringResource(support)) },
        keyboardOptions = keyboardOptions,
    )
}
