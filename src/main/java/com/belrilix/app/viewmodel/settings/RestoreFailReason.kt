package com.belrilix.app.viewmodel.settings

/**
 * Cause carried by BackupEvent.RestoreFailed, one value per kind of failure.
 */
enum class RestoreFailReason {
    /** Неверный пароль. */
    BAD_PASSWORD,
    /** Файл не распознан как бэкап. */
    BAD_FILE,
    /** Не удалось открыть выбранный файл. */
    IO,
}
