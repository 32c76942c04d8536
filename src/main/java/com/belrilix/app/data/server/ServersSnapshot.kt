package com.belrilix.app.data.server

/**
 * Снимок состояния профилей и активного.
 */
data class ServersSnapshot(
    val list: List<Server> = emptyList(),
    val activeId: String? = null,
    val loaded: Boolean = false,
) {
    /** Профиль из списка, чей id совпадает с [activeId], или null. */
    val active: Server? get() = list.find { it.id == activeId }
}
