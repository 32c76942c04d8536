package com.belrilix.app.ui.components

import android.content.Context
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Фоновая загрузка иконок приложений с кэшем (LruCache) на MAX_ICONS записей.
internal object AppIconCache {
    /**
     * LruCache counts entries here, not bytes. A 160x160 ARGB bitmap is about 100 KB, so 64
     * entries hold roughly 6.5 MB.
     */
    private const val MAX_ICONS = 64
    private const val ICON_PX = 160

    private val cache = LruCache<String, ImageBitmap>(MAX_ICONS)

    /** Уже загруженная иконка — без обращений к PackageManager. */
    fun cached(packageName: String): ImageBitmap? = cache.get(packageName)

    /** Загружает иконку в кэш (или берёт готовую) и возвращает её, null если пакет недоступен. */
    suspend fun load(context: Context, packageName: String): ImageBitmap? =
        withContext(Dispatchers.IO) {
            cache.get(packageName)?.let { return@withContext it }
            try {
                val drawable = context.packageManager.getApplicationIcon(packageName)
                val bitmap = drawable.toBitmap(ICON_PX, ICON_PX).asImageBitmap()
                cache.put(packageName, bitmap)
                bitmap
            } catch (e: Throwable) {
                null
            }
        }
}
