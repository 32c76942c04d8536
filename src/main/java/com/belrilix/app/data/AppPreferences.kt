/*
 * Keeps all persistent app state in one Preferences DataStore file and exposes it as flows,
 * one-shot suspend reads and suspend setters. Every read starts from `data`, which turns an I/O
 * error into empty preferences, so unset keys fall back to each flow's default. The server flows
 * form a chain: serversSnapshot, then the active server, then the derived address and option
 * flows. Every write goes through dataStore.edit, which the wrapper moves onto the IO dispatcher.
 * When an edit has to return a value, it writes it into a Ref holder that the method reads after
 * the edit finishes. close stops both scopes and waits for the store to let go of its file.
 */
package com.belrilix.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.belrilix.app.data.backup.BackupData
import com.belrilix.app.data.client.ClientKey
import com.belrilix.app.data.client.ClientKeyConfigsSnapshot
import com.belrilix.app.data.client.ClientKeysSnapshot
import com.belrilix.app.data.client.ClientSession
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.config.CloudConfig
import com.belrilix.app.data.config.SshConfig
import com.belrilix.app.data.config.ThemeMode
import com.belrilix.app.data.server.Server
import com.belrilix.app.data.server.ServerJson
import com.belrilix.app.data.server.ServerOpts
import com.belrilix.app.data.server.ServersSnapshot
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Всё, что хранит приложение: серверы, сессия клиента и кеши, облачная конфигурация, настройки.
 * Один экземпляр на процесс (Koin `single`); [close] освобождает файл хранилища.
 */
class AppPreferences(private val context: Context) {
    /**
     * Owns the DataStore's internal work. close cancels and joins this scope, which is what
     * releases the file.
     */
    private val storeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Hosts only the eager sharing of clientSessionFlow, so cancelling it never touches the store.
     */
    private val shareScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * DataStore allows only one active instance per file in a process, which is why this class is
     * a single and why close must finish before a new instance opens the same file.
     */
    private val store: DataStore<Preferences> =
        PreferenceDataStoreFactory.create(scope = storeScope) { context.preferencesDataStoreFile(STORE_NAME) }

    // The store runs an edit in its caller's context: run it on IO, so that close() on the main
    // thread never waits for an edit that needs the main thread.
    private val dataStore = object : DataStore<Preferences> by store {
        // Only updateData is overridden; data and the other members go straight to store. edit
        // calls updateData, so every edit in this class passes through here.
        override suspend fun updateData(transform: suspend (t: Preferences) -> Preferences) =
            withContext(Dispatchers.IO) { store.updateData(transform) }
    }

    /** Every stored value; an unreadable file reads as empty. */
    val data: Flow<Preferences> = dataStore.data.catch { emitEmptyOnIOException(it) }

    // ── servers ─────────────────────────────────────────────────────────────

    val serversSnapshot: Flow<ServersSnapshot> = PrefFlowMap(data) {
        // A missing SERVERS_JSON or ACTIVE_SERVER_ID is passed on as null for decodeList and
        // ServersSnapshot to handle. loaded = true marks a value that was actually read from the
        // store.
        ServersSnapshot(ServerJson.decodeList(it[SERVERS_JSON]), it[ACTIVE_SERVER_ID], loaded = true)
    }
    /**
     * The five flows below all read the active server from this one, so they all follow the same
     * snapshot.
     */
    val activeServerFlow: Flow<Server?> = AppPreferencesActiveServerFlow(serversSnapshot)
    val clientConfigFlow: Flow<ClientConfig> = AppPreferencesClientFlow(activeServerFlow)
    val sshConfigFlow: Flow<SshConfig> = AppPreferencesSshFlow(activeServerFlow)
    val proxyListenFlow: Flow<String> = AppPreferencesProxyListenFlow(activeServerFlow)
    val proxyConnectFlow: Flow<String> = AppPreferencesProxyConnectFlow(activeServerFlow)
    val serverOptsFlow: Flow<ServerOpts> = AppPreferencesServerOptsFlow(activeServerFlow)

    /** Adds [server] under a unique name; returns its id. */
    suspend fun addServer(server: Server, activate: Boolean = false): String? {
        // The edit stores the id it assigned in this holder. If the edit sets nothing, the method
        // returns null.
        val addedId = Ref.ObjectRef<String?>()
        dataStore.edit { addServerEdit(it, server, activate, addedId) }
        return addedId.element
    }

    suspend fun deleteServer(id: String) {
        dataStore.edit { it.deleteServerEdit(id) }
    }

    suspend fun setActiveServerId(id: String?) {
        dataStore.edit { it.setActiveServerId(id) }
    }

    suspend fun ensureActiveServer() {
        dataStore.edit { it.ensureActiveServerEdit() }
    }

    /** True when the server with [id] changed. */
    suspend fun updateServer(id: String, transform: (Server) -> Server): Boolean {
        // BooleanRef starts at false, so the result is false unless the edit sets it to true.
        val changed = Ref.BooleanRef()
        dataStore.edit(updateServerEdit(changed, id, transform))
        return changed.element
    }

    /** True when the active server changed. */
    suspend fun updateActiveServer(transform: (Server) -> Server): Boolean {
        // The same holder pattern as updateServer, applied to whichever server is currently
        // active.
        val changed = Ref.BooleanRef()
        dataStore.edit(updateActiveServerEdit(changed, transform))
        return changed.element
    }

    /** This install's client id, generated and stored on first use. */
    suspend fun ownClientId(): String {
        val id = Ref.ObjectRef<String?>()
        dataStore.edit { it.ownClientIdEdit(id) }
        // Throws IllegalStateException if the edit left the id unset.
        return checkNotNull(id.element)
    }

    // ── client session and key caches ───────────────────────────────────────

    /** Non-null while both the token and the login are stored. */
    val clientSessionFlow: StateFlow<ClientSession?> = PrefFlowMap(data) { p ->
        val token = p[CLIENT_JWT]
        // Eager sharing in shareScope starts collecting when the object is built, so .value stays
        // current even without subscribers. It reads null until the first read of the store
        // completes.
        val login = p[CLIENT_LOGIN]
        // Both values are required. A stored token without a login, or a login without a token,
        // gives null.
        if (token != null && login != null) ClientSession(token, login) else null
    }.stateIn(shareScope, SharingStarted.Eagerly, null)

    suspend fun saveClientSession(token: String, login: String) {
        dataStore.edit { it.saveClientSession(token, login) }
    }

    suspend fun clearClientSession() {
        dataStore.edit { it.clearClientSessionEdit() }
    }

    suspend fun invalidateClientToken() {
        dataStore.edit { it.invalidateClientTokenEdit() }
    }

    /**
     * Reads the current stored value once; it does not track later changes.
     */
    suspend fun clientLogin(): String? = data.first()[CLIENT_LOGIN]

    suspend fun clientToken(): String? = data.first()[CLIENT_JWT]

    suspend fun clearClientKeysCache() {
        dataStore.edit { it.clearClientKeysCacheEdit() }
    }

    suspend fun saveClientKeys(login: String, keys: List<ClientKey>) {
        // Replaces the whole cache each time. The ISO-8601 timestamp is stored as text together
        // with the login that owns the keys.
        dataStore.edit { saveClientKeys(it, ClientKeysSnapshot(login, Instant.now().toString(), keys)) }
    }

    /** The cached keys of [login]; null when the cache belongs to another login or is empty. */
    suspend fun loadClientKeys(login: String): List<ClientKey>? =
        data.first()[CLIENT_KEYS_JSON]?.let(ClientKeysSnapshot::fromJson)?.takeIf { it.login == login }?.keys

    /** Caches the config text of key [keyId]; a cache of another login is started over. */
    suspend fun saveClientKeyConfig(login: String, keyId: Int, text: String) {
        // Another login's cache makes keyConfigs return null, so the map starts empty and the old
        // entries are dropped. An existing keyId is overwritten. For example, {1:a} for login A
        // plus (A, 2, b) gives {1:a, 2:b}; then (B, 3, c) gives {3:c} for login B.
        dataStore.edit { p ->
            val configs = keyConfigs(p, login)?.configs.orEmpty() + (keyId to text)
            p[CLIENT_KEY_CONFIGS_JSON] = ClientKeyConfigsSnapshot(login, Instant.now().toString(), configs).toJson()
        }
    }

    /**
     * Null when there is no cache, when the cache belongs to another login, or when keyId is not
     * cached.
     */
    suspend fun loadClientKeyConfig(login: String, keyId: Int): String? = keyConfigs(data.first(), login)?.configs?.get(keyId)

    /** Drops cached configs of keys not in [keepIds]. */
    suspend fun pruneClientKeyConfigs(login: String, keepIds: Set<Int>) {
        // Writes nothing when this login has no cache. Otherwise only the map changes and the
        // timestamp is kept. For example, {1:a, 2:b} with keepIds {2} becomes {2:b}.
        dataStore.edit { p ->
            val snapshot = keyConfigs(p, login) ?: return@edit
            p[CLIENT_KEY_CONFIGS_JSON] = snapshot.copy(configs = snapshot.configs.filterKeys { it in keepIds }).toJson()
        }
    }

    /**
     * An empty set when this login has no cache.
     */
    suspend fun loadCachedKeyConfigIds(login: String): Set<Int> = keyConfigs(data.first(), login)?.configs?.keys.orEmpty()

    /**
     * This is the single login check that load, save, prune and the id listing all share.
     */
    private fun keyConfigs(p: Preferences, login: String): ClientKeyConfigsSnapshot? =
        p[CLIENT_KEY_CONFIGS_JSON]?.let(ClientKeyConfigsSnapshot::fromJson)?.takeIf { it.login == login }

    // ── cloud config ────────────────────────────────────────────────────────

    suspend fun loadCloudConfig(): CloudConfig? = data.first()[CLOUD_CONFIG_JSON]?.let(CloudConfig::fromJson)

    suspend fun saveCloudConfig(config: CloudConfig) {
        dataStore.edit { it.saveCloudConfig(config) }
    }

    /**
     * 0 when no sync time has ever been stored.
     */
    val cloudConfigLastSyncAtFlow: Flow<Long> = PrefFlowMap(data) { it[CLOUD_CONFIG_LAST_SYNC_AT] ?: 0L }

    suspend fun setCloudConfigLastSyncAt(epochMs: Long) {
        dataStore.edit { it.setCloudConfigLastSyncAt(epochMs) }
    }

    /** The cached config of one X-Turn service. */
    suspend fun loadXTurnConfig(serviceName: String): CloudConfig? =
        xTurnConfigs(data.first()).optJSONObject(serviceName)?.toString()?.let(CloudConfig::fromJson)

    /**
     * Reads the map, changes it and writes it back inside one edit. DataStore runs edits one at a
     * time, so saves for different services do not overwrite each other. If the stored map is
     * malformed, it is replaced by a map that holds only this service.
     */
    suspend fun saveXTurnConfig(serviceName: String, config: CloudConfig) {
        dataStore.edit { p ->
            p[XTURN_CONFIGS_JSON] = xTurnConfigs(p).put(serviceName, JSONObject(CloudConfig.toJson(config))).toString()
        }
    }

    /** The last release JSON seen for one X-Turn service. */
    suspend fun loadXTurnUpdate(serviceName: String): JSONObject? =
        xTurnConfigs(data.first(), XTURN_UPDATES_JSON).optJSONObject(serviceName)

    /**
     * The same read-modify-write as saveXTurnConfig, but for the separate map of release JSON.
     */
    suspend fun saveXTurnUpdate(serviceName: String, release: JSONObject) {
        dataStore.edit { p -> p[XTURN_UPDATES_JSON] = xTurnConfigs(p, XTURN_UPDATES_JSON).put(serviceName, release).toString() }
    }

    suspend fun clearXTurnServiceCaches() {
        dataStore.edit { it.clearXTurnServiceCachesEdit() }
    }

    // A missing or malformed cache reads as an empty map.
    private fun xTurnConfigs(p: Preferences, key: Preferences.Key<String> = XTURN_CONFIGS_JSON): JSONObject =
        p[key]?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    // ── app settings ────────────────────────────────────────────────────────

    val themeModeFlow: Flow<String> = PrefFlowMap(data) { ThemeMode.normalize(it[THEME_MODE]) }
    /**
     * Each flag reads false when the key is unset or the file cannot be read.
     */
    val dynamicThemeFlow: Flow<Boolean> = flag(DYNAMIC_THEME)
    val nerdModeFlow: Flow<Boolean> = flag(NERD_MODE)
    val developerModeFlow: Flow<Boolean> = flag(DEVELOPER_MODE)
    val developerModeRevealedFlow: Flow<Boolean> = flag(DEVELOPER_MODE_REVEALED)
    /** Always on unless developer mode is on. */
    val privacyModeFlow: Flow<Boolean> = data.map {
        combinePrivacyMode(it[PRIVACY_MODE] ?: true, it[DEVELOPER_MODE] ?: false)
    }
    val seasonalDecorFlow: Flow<Boolean> = flag(SEASONAL_DECOR)
    val hotspotProxyFlow: Flow<Boolean> = flag(HOTSPOT_PROXY)
    val autoConnectFlow: Flow<Boolean> = flag(AUTO_CONNECT)
    val restartServerOnSwitchFlow: Flow<Boolean> = flag(RESTART_SERVER_ON_SWITCH)
    val suppressUpdatePromptFlow: Flow<Boolean> = flag(SUPPRESS_UPDATE_PROMPT)
    val suppressTgPromptFlow: Flow<Boolean> = flag(SUPPRESS_TG_PROMPT)
    val batteryPromptShownFlow: Flow<Boolean> = flag(BATTERY_PROMPT_SHOWN)
    val performancePresetPromptShownFlow: Flow<Boolean> = flag(PERFORMANCE_PRESET_PROMPT_SHOWN)
    val tgSubscribeShownFlow: Flow<Boolean> = flag(TG_SUBSCRIBE_SHOWN)
    val tgPromptLastAtFlow: Flow<Long> = PrefFlowMap(data) { it[TG_PROMPT_LAST_AT] ?: 0L }
    val proxyDesiredFlow: Flow<Boolean> = flag(PROXY_DESIRED)
    /**
     * Defaults to true, so a first launch with nothing stored counts as a clean exit.
     */
    val cleanExitFlow: Flow<Boolean> = flag(CLEAN_EXIT, default = true)

    /**
     * Every boolean setting flow is built here, so unset keys and read failures always give the
     * default.
     */
    private fun flag(key: Preferences.Key<Boolean>, default: Boolean = false): Flow<Boolean> =
        PrefFlowMap(data) { it[key] ?: default }

    suspend fun setThemeMode(mode: String) {
        dataStore.edit(themeModeEdit(mode))
    }

    suspend fun setDynamicTheme(enabled: Boolean) {
        dataStore.edit { it[DYNAMIC_THEME] = enabled }
    }

    suspend fun setNerdMode(enabled: Boolean) {
        dataStore.edit { it.setNerdMode(enabled) }
    }

    suspend fun setDeveloperMode(enabled: Boolean) {
        dataStore.edit { it.setDeveloperMode(enabled) }
    }

    suspend fun setDeveloperModeRevealed(enabled: Boolean) {
        dataStore.edit { it.setDeveloperModeRevealed(enabled) }
    }

    suspend fun setPrivacyMode(enabled: Boolean) {
        dataStore.edit(privacyModeEdit(enabled))
    }

    suspend fun setSeasonalDecor(enabled: Boolean) {
        dataStore.edit(seasonalDecorEdit(enabled))
    }

    suspend fun setHotspotProxyEnabled(enabled: Boolean) {
        dataStore.edit { it.setHotspotProxyEnabled(enabled) }
    }

    suspend fun setAutoConnect(enabled: Boolean) {
        dataStore.edit { it.setAutoConnect(enabled) }
    }

    suspend fun setRestartServerOnSwitch(enabled: Boolean) {
        dataStore.edit(restartServerOnSwitchEdit(enabled))
    }

    suspend fun setSuppressUpdatePrompt(enabled: Boolean) {
        dataStore.edit(suppressUpdatePromptEdit(enabled))
    }

    suspend fun setSuppressTgPrompt(enabled: Boolean) {
        dataStore.edit(suppressTgPromptEdit(enabled))
    }

    suspend fun setBatteryPromptShown() {
        dataStore.edit { it.setBatteryPromptShown() }
    }

    suspend fun markPerformancePresetPromptShown() {
        dataStore.edit { it.markPerformancePresetPromptShownEdit() }
    }

    suspend fun markTgPromptDismissed() {
        dataStore.edit { it.markTgPromptDismissedEdit() }
    }

    suspend fun setProxyDesired(desired: Boolean) {
        dataStore.edit(proxyDesiredEdit(desired))
    }

    suspend fun setCleanExit(clean: Boolean) {
        dataStore.edit { it.setCleanExit(clean) }
    }

    /** Resets settings and the client session; servers and the own client id stay. */
    suspend fun resetAppSettings() {
        // The call inside the lambda goes to a resetAppSettings that takes the mutable
        // preferences, not back to this method, which takes no arguments.
        dataStore.edit { resetAppSettings(it) }
    }

    // ── backup ──────────────────────────────────────────────────────────────

    /** What a backup holds: the fields restoreBackup writes. */
    suspend fun exportData(): BackupData {
        // Runs first because it may write a new id. data.first() comes after that edit finishes,
        // so both reads see the same id.
        val ownId = ownClientId()
        // One snapshot, so every exported field comes from the same state of the store.
        val p = data.first()
        // Defaults match the flows' defaults: privacy mode is true and the other flags are false.
        // Developer mode, the session, the caches and the prompt-shown flags are not exported.
        return BackupData(
            servers = ServerJson.decodeList(p[SERVERS_JSON]),
            activeId = p[ACTIVE_SERVER_ID],
            ownClientId = ownId,
            dynamicTheme = p[DYNAMIC_THEME] ?: false,
            themeMode = ThemeMode.normalize(p[THEME_MODE]),
            nerdMode = p[NERD_MODE] ?: false,
            privacyMode = p[PRIVACY_MODE] ?: true,
            seasonalDecor = p[SEASONAL_DECOR] ?: false,
            restartServerOnSwitch = p[RESTART_SERVER_ON_SWITCH] ?: false,
            hotspotProxy = p[HOTSPOT_PROXY] ?: false,
            suppressUpdatePrompt = p[SUPPRESS_UPDATE_PROMPT] ?: false,
            suppressTgPrompt = p[SUPPRESS_TG_PROMPT] ?: false,
        )
    }

    /** Replaces everything stored with [data]; returns the number of restored servers. */
    suspend fun restoreBackup(data: BackupData): Int {
        // The `data` parameter shadows the `data` flow inside this method. The count comes from
        // the input, not from the store after the write.
        dataStore.edit { restoreBackup(it, data) }
        return data.servers.size
    }

    /** Stops this instance's work and releases the store file (Koin calls it on close). */
    fun close() {
        // Stops the upstream of clientSessionFlow; the StateFlow keeps the last value it had.
        shareScope.cancel()
        // Joined, so the store's file is released before a new store may open it.
        runBlocking { storeScope.coroutineContext.job.cancelAndJoin() }
    }

    companion object {
        /**
         * The file name under the app's DataStore directory. A different name opens an empty
         * store.
         */
        private const val STORE_NAME = "app_preferences"

        /**
         * These key strings are the names used inside the stored file. Renaming one makes the
         * value stored under the old name unreachable.
         */
        val SERVERS_JSON = stringPreferencesKey("servers_json")
        val ACTIVE_SERVER_ID = stringPreferencesKey("active_server_id")
        val OWN_CLIENT_ID = stringPreferencesKey("own_client_id")
        val CLIENT_JWT = stringPreferencesKey("client_jwt")
        val CLIENT_LOGIN = stringPreferencesKey("client_login")
        val CLIENT_KEYS_JSON = stringPreferencesKey("client_keys_json")
        val CLIENT_KEY_CONFIGS_JSON = stringPreferencesKey("client_key_configs_json")
        val XTURN_CONFIGS_JSON = stringPreferencesKey("xturn_configs_json")
        val XTURN_UPDATES_JSON = stringPreferencesKey("xturn_updates_json")
        val CLOUD_CONFIG_JSON = stringPreferencesKey("cloud_config_json")
        /**
         * Epoch milliseconds, as passed to setCloudConfigLastSyncAt.
         */
        val CLOUD_CONFIG_LAST_SYNC_AT = longPreferencesKey("cloud_config_last_sync_at")
        val TG_PROMPT_LAST_AT = longPreferencesKey("tg_prompt_last_at")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val DYNAMIC_THEME = booleanPreferencesKey("dynamic_theme")
        val NERD_MODE = booleanPreferencesKey("nerd_mode")
        val DEVELOPER_MODE = booleanPreferencesKey("developer_mode")
        val DEVELOPER_MODE_REVEALED = booleanPreferencesKey("developer_mode_revealed")
        val PRIVACY_MODE = booleanPreferencesKey("privacy_mode")
        val SEASONAL_DECOR = booleanPreferencesKey("seasonal_decor")
        val HOTSPOT_PROXY = booleanPreferencesKey("hotspot_proxy")
        val AUTO_CONNECT = booleanPreferencesKey("auto_connect")
        val RESTART_SERVER_ON_SWITCH = booleanPreferencesKey("restart_server_on_switch")
        val SUPPRESS_UPDATE_PROMPT = booleanPreferencesKey("suppress_update_prompt")
        val SUPPRESS_TG_PROMPT = booleanPreferencesKey("suppress_tg_prompt")
        val BATTERY_PROMPT_SHOWN = booleanPreferencesKey("battery_prompt_shown")
        val PERFORMANCE_PRESET_PROMPT_SHOWN = booleanPreferencesKey("performance_preset_prompt_shown")
        val TG_SUBSCRIBE_SHOWN = booleanPreferencesKey("tg_subscribe_shown")
        val PROXY_DESIRED = booleanPreferencesKey("proxy_desired")
        val CLEAN_EXIT = booleanPreferencesKey("clean_exit")
    }
}
