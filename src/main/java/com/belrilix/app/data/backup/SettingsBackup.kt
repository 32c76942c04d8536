package com.belrilix.app.data.backup

import com.belrilix.app.data.server.ServerJson

/** Текстовая (JSON) форма резервной копии. */
object SettingsBackup {
    fun encode(data: BackupData): String = ServerJson.json.encodeToString(data)

    /** Throws an IllegalArgumentException (SerializationException) for text that is not a backup. */
    fun decode(text: String): BackupData = ServerJson.json.decodeFromString<BackupData>(text)
}
