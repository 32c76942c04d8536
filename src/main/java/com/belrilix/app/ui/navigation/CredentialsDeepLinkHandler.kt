/*
 * Listens for credential deep links and signs the user in, asking first when the link names a
 * different account than the active session. Each link from the bus is checked against the current
 * session, then either logged in at once, ignored, or held in pendingSwitch for a confirmation
 * dialog. performLogin runs the login and reports back only through the callbacks it is given,
 * which set the composable's loggingIn and error state. Those two state values drive the spinner,
 * the disabled buttons and a separate error dialog.
 */
package com.belrilix.app.ui.navigation

import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.data.share.CredentialsDeepLink
import com.belrilix.app.domain.client.ClientRepository
import com.belrilix.app.domain.share.CredentialsDeepLinkBus
import com.belrilix.app.viewmodel.profile.ProfileViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Обработчик deep-link'ов с учётными данными. Слушает [CredentialsDeepLinkBus]:
 *  - сессии нет -> входим молча;
 *  - сессия под тем же логином -> ничего не делаем;
 *  - залогинены под ДРУГИМ -> спрашиваем подтверждение перед входом
 *    под новым пользователем.
 * Ошибка входа показывается отдельным диалогом.
 */
@Composable
fun CredentialsDeepLinkHandler(
    bus: CredentialsDeepLinkBus = koinInject(),
    clientRepository: ClientRepository = koinInject(),
    profileViewModel: ProfileViewModel = koinViewModel(),
) {
    clientRepository.session.collectAsStateWithLifecycle()
    var pendingSwitch by remember { mutableStateOf<CredentialsDeepLink?>(null) }
    var loggingIn by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Tied to this composable's place in the composition, so logins started from the collector or
    // the dialog buttons are cancelled when the handler leaves the composition.
    val scope = rememberCoroutineScope()

    LaunchedEffect(bus) {
        // Each link reads a single snapshot of the session with first() instead of observing it.
        // When both branches fail, nothing happens: a session login "Ivan" with a link login
        // "ivan" matches ignoring case, so the link is dropped.
        bus.links.collect { link ->
            val current = clientRepository.session.first()
            when {
                // Сессии нет — входим без подтверждения.
                current == null -> {
                    // There is no dialog to close here, so onDone does nothing and only the
                    // loading and error state change.
                    performLogin(
                        scope = scope,
                        clientRepository = clientRepository,
                        loggingIn = { loggingIn = it },
                        error = { error = it },
                        profileViewModel = profileViewModel,
                        link = link,
                        onDone = { },
                    )
                }
                // Залогинены под другим пользователем — спрашиваем подтверждение.
                !current.login.equals(link.login, ignoreCase = true) -> {
                    // Only one link is held at a time. A new mismatching link that arrives before
                    // the user answers replaces it, and the dialog shows the newer login.
                    pendingSwitch = link
                }
            }
        }
    }

    // Dismissing by tapping outside is blocked while a login runs, so the dialog stays until the
    // attempt finishes.
    pendingSwitch?.let { link ->
        AlertDialog(
            onDismissRequest = { if (!loggingIn) pendingSwitch = null },
            title = { Text(stringResource(R.string.credentials_switch_title)) },
            text = {
                Text(stringResource(R.string.credentials_switch_message, link.login))
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        performLogin(
                            scope = scope,
                            clientRepository = clientRepository,
                            loggingIn = { loggingIn = it },
                            error = { error = it },
                            profileViewModel = profileViewModel,
                            link = link,
                            onDone = { pendingSwitch = null },
                        )
                    },
                    enabled = !loggingIn,
                ) {
                    // The confirm label is swapped for a small spinner during the login, and the
                    // button is disabled at the same time.
                    if (loggingIn) CircularProgressIndicator(
                        Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    ) else Text(stringResource(R.string.credentials_switch_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingSwitch = null }, enabled = !loggingIn) {
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }

    // This dialog is drawn on its own. After a failed switch, pendingSwitch is still set because
    // onDone is skipped, so both dialogs can be showing.
    error?.let { message ->
        AlertDialog(
            onDismissRequest = { error = null },
            title = { Text(stringResource(R.string.credentials_login_failed)) },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = { error = null }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
        )
    }
}

/**
 * Входит под [link] в корутине из [scope]: на время входа выставляет
 * признак загрузки, при успехе вызывает [onDone], иначе показывает
 * ошибку, отформатированную через [ProfileViewModel.formatLoginError].
 */
private fun performLogin(
    scope: CoroutineScope,
    clientRepository: ClientRepository,
    loggingIn: (Boolean) -> Unit,
    error: (String?) -> Unit,
    profileViewModel: ProfileViewModel,
    link: CredentialsDeepLink,
    onDone: () -> Unit,
) {
    scope.launch {
        // Callers use this flag to disable buttons and block dismissal until the attempt ends.
        loggingIn(true)
        // Clears the previous failure so that an old message does not stay up during a retry.
        error(null)
        // login returns a Result. Only success calls onDone. A failure is turned into text by the
        // profile view model and shown through the error callback.
        clientRepository.login(link.login, link.password).fold(
            onSuccess = { onDone() },
            onFailure = { error(profileViewModel.formatLoginError(it)) },
        )
        // Runs after either fold branch, so the loading flag clears on both success and failure.
        loggingIn(false)
    }
}
