package com.belrilix.app.viewmodel.profile

import com.belrilix.app.data.client.ClientKey
import com.belrilix.app.data.client.ClientSession

/** Состояние экрана профиля: сессия, форма входа, ключи и сообщения. */
data class ProfileUiState(
    val session: ClientSession? = null,
    /** Сессия, похоже, истекла (фоновые проверки получили 401). */
    val sessionWarning: Boolean = false,
    /** Ключ профиля в конфиге активного сервера. */
    val profileKeyId: Int? = null,
    /** Сервер, в который импортируется ключ. */
    val targetServerId: String? = null,
    val keys: List<ClientKey> = emptyList(),
    /** Id ключей с сохранённым конфигом. */
    val knownIds: Set<Int> = emptySet(),
    val login: String = "",
    val password: String = "",
    val loggedIn: Boolean = false,
    /** Сервер ключей недоступен: список из кэша. */
    val endpointOffline: Boolean = false,
    val loginError: String? = null,
    /** Имя импортированного ключа. */
    val importInfo: String? = null,
    /** Конфиг импортированного ключа взят из кэша. */
    val fromCache: Boolean = false,
    val loading: Boolean = false,
    val importingKeyId: Int? = null,
)
