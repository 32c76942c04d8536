package com.belrilix.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.belrilix.app.data.config.CloudConfig

/**
 * Stores [config] as ONE JSON column (`CLOUD_CONFIG_JSON`), encoded by
 * [CloudConfig]'s own serialization.
 */
internal fun MutablePreferences.saveCloudConfig(config: CloudConfig) {
    set(AppPreferences.CLOUD_CONFIG_JSON, CloudConfig.toJson(config))
}
