package com.belrilix.app.data.config

/** Пулы ссылок и потоки, на которые накладывается пресет (из облачной конфигурации или своей). */
data class CloudLinkPools(
    val vk: List<String> = emptyList(),
    val wb: List<String> = emptyList(),
    val yandex: List<String> = emptyList(),
    val yandexCookie: String = "",
    val provider: String = "",
    val multiMode: String = "",
    val providers: List<String> = emptyList(),
    val threadsVk: Int = 0,
    val threadsWb: Int = 0,
) {
    companion object {
        /** The config's own pools and threads, so applying with them keeps what it has. */
        fun from(config: ClientConfig): CloudLinkPools = CloudLinkPools(
            vk = config.vkCallLinkPool,
            wb = config.wbLinkPool,
            yandex = config.yandexLinkPool,
            yandexCookie = config.yandexCookie,
            provider = config.provider,
            multiMode = config.multiMode,
            providers = config.providers,
            threadsVk = config.threadsVk,
            threadsWb = config.threadsWb,
        )
    }
}
