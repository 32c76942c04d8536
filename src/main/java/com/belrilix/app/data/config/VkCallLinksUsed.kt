package com.belrilix.app.data.config

/** Сколько ссылок VK использовать из пула. */
sealed interface VkCallLinksUsed {
    data object All : VkCallLinksUsed
    /**
     * value is stored unchecked; nothing here keeps it positive.
     */
    data class Count(val value: Int) : VkCallLinksUsed
}
