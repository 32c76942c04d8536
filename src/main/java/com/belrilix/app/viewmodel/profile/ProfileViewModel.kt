/*
 * Drives the profile screen: it signs in and out through the client repository, keeps the
 * account's key list, and writes a chosen key's config to a target server. Form fields, keys and
 * messages live in a private local flow, and every change goes through an update there. The public
 * state combines that flow with the session, the session warning, the client config and the server
 * snapshot. A collector on the session fills the screen from the cache first and then syncs with
 * the network. A key import reads the target server from the combined state, so it depends on that
 * state being current.
 */
package com.belrilix.app.viewmodel.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belrilix.app.data.AuthErrors
import com.belrilix.app.data.client.ClientKey
import com.belrilix.app.domain.client.ClientRepository
import com.belrilix.app.domain.config.CloudConfigRepository
import com.belrilix.app.domain.proxy.ProxyStore
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Состояние экрана профиля. Поля формы ввода (логин/пароль), список ключей и
 * сообщения лежат в [_local]; [uiState] подмешивает к ним сессию из репозитория,
 * clientConfig и целевой сервер из [settingsViewModel].
 */
class ProfileViewModel(
    private val clientRepository: ClientRepository,
    private val cloudConfigRepository: CloudConfigRepository,
    private val settingsViewModel: SettingsViewModel,
) : ViewModel() {

    /**
     * Only this flow is written by the methods below; the session, profile key and target server
     * in uiState always come from upstream flows, and the copy in the combine block overwrites
     * them.
     */
    private val _local = MutableStateFlow(ProfileUiState())

    /**
     * The upstream flows stay subscribed for 5 seconds after the last collector leaves. For
     * example, with activeId null and servers [A, B] the target is A; with no active id and an
     * empty list it is null.
     */
    val uiState: StateFlow<ProfileUiState> = combine(
        _local, clientRepository.session, clientRepository.sessionWarning,
        settingsViewModel.clientConfig, settingsViewModel.serversSnapshot,
    ) { local, session, sessionWarning, config, snap ->
        local.copy(
            session = session,
            sessionWarning = sessionWarning,
            profileKeyId = config.profileKeyId,
            // Цель импорта — активный сервер, иначе первый в списке.
            targetServerId = snap.activeId ?: snap.list.firstOrNull()?.id,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ProfileUiState())

    init {
        viewModelScope.launch {
            // Runs again on every session emission, so logging in or out from anywhere resets the
            // screen here.
            clientRepository.session.collect { session ->
                if (session != null) {
                    refreshCachedConfigIds(session.login)
                    // Показываем список ключей из кэша сразу, не
                    // дожидаясь сетевого запроса.
                    val warmKeys = clientRepository.loadCachedKeys(session.login)
                    // A null cache gives an empty list, and the offline flag is cleared until the
                    // background sync reports on the endpoint.
                    _local.update { it.copy(keys = warmKeys ?: emptyList(), endpointOffline = false) }
                    syncKeysInBackground(session.login) // сеть — в фоне
                    clientRepository.sendTelemetry()
                } else {
                    // A login the user has already typed is kept, and the remembered one fills the
                    // field only when it is blank.
                    val remembered = clientRepository.rememberedLogin().orEmpty()
                    _local.update {
                        it.copy(
                            keys = emptyList(),
                            knownIds = emptySet(),
                            login = it.login.ifBlank { remembered },
                            loggedIn = false,
                            endpointOffline = false,
                        )
                    }
                }
            }
        }
    }

    /** Синхронизирует список ключей с сервером в фоне; если сервер ключей недоступен,
     *  показывает кэш. */
    private fun syncKeysInBackground(login: String) {
        viewModelScope.launch {
            clientRepository.fetchKeys()
                .onSuccess { result ->
                    onKeysSynced(result.keys, endpointOffline = !result.endpointReachable, login)
                    _local.update { it.copy(endpointOffline = !result.endpointReachable) }
                }
                .onFailure { e ->
                    refreshCachedConfigIds(login)
                    // Only an unreachable keys endpoint falls back to the cache. Other failures
                    // leave the keys already shown and post no error.
                    if (!ClientRepository.isKeysEndpointUnreachable(e)) return@onFailure
                    val cached = clientRepository.loadCachedKeys(login)
                    // A null or empty cache leaves the warm keys from the session collector in
                    // place.
                    if (!cached.isNullOrEmpty()) {
                        _local.update { it.copy(keys = cached, endpointOffline = true) }
                    }
                }
        }
    }

    fun setLogin(value: String) {
        _local.update { it.copy(login = value, loginError = null) }
    }
    fun setPassword(value: String) {
        _local.update { it.copy(password = value, loginError = null) }
    }

    fun clearMessages() {
        _local.update { it.copy(loginError = null, importInfo = null, fromCache = false) }
    }

    fun login() {
        // The login is trimmed but the password is not, so a password made only of spaces is
        // rejected as blank.
        val login = _local.value.login.trim()
        val password = _local.value.password
        if (login.isBlank() || password.isBlank()) {
            _local.update { it.copy(loginError = "Введите логин и пароль") }
            return
        }
        viewModelScope.launch {
            _local.update { it.copy(loading = true, loginError = null) }
            clientRepository.login(login, password)
                .onSuccess { keys ->
                    onKeysSynced(keys, endpointOffline = false, login = login)
                    // The password is cleared only on success, so a failed attempt can be retried
                    // without retyping it.
                    _local.update { it.copy(loading = false, password = "") }
                }
                .onFailure { e ->
                    _local.update { it.copy(loading = false, loginError = loginErrorMessage(e, loggedIn = false)) }
                }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // The profile key is cleared in settings before the repository session ends. The
            // session collector then also resets the list and the login field.
            settingsViewModel.clearProfileKeyOnLogout()
            clientRepository.logout()
            _local.update {
                it.copy(
                    keys = emptyList(),
                    knownIds = emptySet(),
                    password = "",
                    endpointOffline = false,
                    loginError = null,
                    importInfo = null,
                    fromCache = false,
                )
            }
        }
    }

    /** Обновить список ключей с сервера (ручное «обновить» в профиле). */
    fun refreshKeys() {
        viewModelScope.launch {
            // With no current session the refresh does nothing and changes no message.
            val login = resolveLogin() ?: return@launch
            _local.update { it.copy(loginError = null, importInfo = null, fromCache = false) }
            // Принудительно — свежий список с сервера.
            clientRepository.refreshKeysFromServer()
                .onSuccess { keys ->
                    onKeysSynced(keys, endpointOffline = false, login = login)
                    _local.update { it.copy(loginError = null, endpointOffline = false) }
                }
                .onFailure { e ->
                    refreshCachedConfigIds(login)
                    // Сервер ключей недоступен и есть кэш — показываем кэш вместо ошибки.
                    // Для прочих сбоев показываем ошибку как есть.
                    if (ClientRepository.isKeysEndpointUnreachable(e)) {
                        val cached = clientRepository.loadCachedKeys(login)
                        if (!cached.isNullOrEmpty()) {
                            _local.update { it.copy(keys = cached, endpointOffline = true, loginError = null) }
                            return@launch
                        }
                    }
                    // Reached for any other failure, and for an unreachable endpoint when the
                    // cache is null or empty.
                    _local.update { it.copy(loginError = loginErrorMessage(e, loggedIn = true), endpointOffline = false) }
                }
        }
    }

    private suspend fun resolveLogin(): String? = clientRepository.session.first()?.login

    /** Разрешить ключ и прошить конфиг целевому серверу. */
    fun importKey(key: ClientKey) {
        // These checks run synchronously, so each rejection shows its message at once and no
        // coroutine starts.
        if (ProxyStore.status.value.busy) {
            _local.update { it.copy(loginError = "Остановите прокси, чтобы сменить ключ") }
            return
        }
        if (key.isUnavailableKey()) {
            _local.update { it.copy(loginError = "Ключ заморожен — подключение недоступно") }
            return
        }
        // If nothing collects uiState, this reads the last combined value, or the initial state
        // with a null target.
        val serverId = uiState.value.targetServerId
        if (serverId == null) {
            // Нет цели импорта (см. targetServerId в combine).
            _local.update { it.copy(loginError = "Нет активного сервера") }
            return
        }
        // The service name is resolved before launching, and the same name is passed to
        // applyProfileKey.
        val service = key.resolvedServiceName()
        viewModelScope.launch {
            // importingKeyId marks the key in progress, and both outcomes set it back to null.
            _local.update { it.copy(importingKeyId = key.id, loginError = null, importInfo = null, fromCache = false) }
            clientRepository.resolveKeyConfig(key)
                .onSuccess { resolved ->
                    cloudConfigRepository.applyProfileKey(serverId, service, resolved.text, key.id)
                    val vpnName = key.vpnName.ifBlank { key.name }
                    // importInfo carries the name shown to the user, the VPN name or else the key
                    // name. fromCache tells whether the resolved config came from the cache.
                    _local.update { it.copy(importingKeyId = null, importInfo = vpnName, fromCache = resolved.fromCache) }
                    // With no session the login is blank, and the refresh returns without touching
                    // knownIds.
                    refreshCachedConfigIds(resolveLogin().orEmpty())
                }
                .onFailure { e ->
                    _local.update { it.copy(importingKeyId = null, loginError = loginErrorMessage(e, loggedIn = true)) }
                }
        }
    }

    /**
     * Shared by login, refresh and background sync. Prefetching runs only when the endpoint was
     * reachable.
     */
    private fun onKeysSynced(keys: List<ClientKey>, endpointOffline: Boolean, login: String) {
        _local.update { it.copy(keys = keys, endpointOffline = endpointOffline) }
        if (!endpointOffline) {
            viewModelScope.launch {
                // Ids are refreshed before and after prefetching, so keys cached now show as known
                // without waiting for the prefetch.
                refreshCachedConfigIds(login)
                // Прогреть кэши сервисов, на которые выданы ключи.
                val services = keys.map { it.resolvedServiceName() }.filter { it.isNotBlank() }.toSet()
                if (services.isNotEmpty()) {
                    settingsViewModel.prefetchServiceCaches(services)
                    // toSet keeps the order of first appearance, so the update check uses the
                    // service of the first key that has a non-blank one.
                    settingsViewModel.checkForUpdate(services.firstOrNull(), true)
                }
                clientRepository.prefetchKeyConfigs(keys)
                refreshCachedConfigIds(login)
            }
        }
    }

    /** id ключей, для которых закэширован конфиг. */
    private suspend fun refreshCachedConfigIds(login: String) {
        // A blank login keeps the current knownIds.
        if (login.isBlank()) return
        val ids = clientRepository.cachedKeyConfigIds(login)
        _local.update { it.copy(knownIds = ids) }
    }

    /**
     * The logged-in flag comes from the session in the combined state, which picks the wording for
     * a 401.
     */
    fun formatLoginError(e: Throwable): String = loginErrorMessage(e, loggedIn = uiState.value.session != null)

    private fun loginErrorMessage(e: Throwable, loggedIn: Boolean): String {
        if (e is ClientRepository.ApiException) {
            // Code 0 uses the exception message, or else the no-saved-config text. Code 401
            // depends on loggedIn, and 403 has fixed text. Any other code uses the message, or
            // else for example "Ошибка сервера (500)".
            return when (e.code) {
                0 -> e.message?.takeIf { it.isNotBlank() } ?: "Нет сохранённого конфига ключа"
                401 -> if (loggedIn) {
                    AuthErrors.format("Сервер отклонил запрос. Если проблема повторяется — выйдите и войдите снова")
                } else {
                    AuthErrors.format("Неверный логин или пароль")
                }
                403 -> AuthErrors.format("Ключ не привязан к аккаунту")
                else -> e.message?.takeIf { it.isNotBlank() } ?: "Ошибка сервера (${e.code})"
            }
        }
        // Если причина пришла строкой в исключении — показываем её.
        return e.message?.takeIf { it.isNotBlank() } ?: "Не удалось выполнить запрос"
    }
}
