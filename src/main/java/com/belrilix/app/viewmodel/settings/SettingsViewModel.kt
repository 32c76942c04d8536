/*
 * Exposes stored settings as eagerly started StateFlows and turns UI actions into fire-and-forget
 * writes on AppPreferences. Two init loops keep derived data current. The first passes each new
 * active client config to PresetReconciler. The second syncs the cloud config at start, then again
 * five minutes after each run ends, and reports on cloudSyncEvents. Backup results go through a
 * buffered channel, server cleanup through serverCleanupState, and updates through UpdateManager's
 * state. The debounced actions cancel their pending job, so only the last call within 600 ms takes
 * effect.
 */
package com.belrilix.app.viewmodel.settings

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.config.ClientConfig
import com.belrilix.app.data.config.PerformancePreset
import com.belrilix.app.data.config.ThemeMode
import com.belrilix.app.data.server.Server
import com.belrilix.app.data.server.ServerOpts
import com.belrilix.app.data.server.ServersSnapshot
import com.belrilix.app.domain.backup.BackupManager
import com.belrilix.app.domain.UpdateState
import com.belrilix.app.domain.config.CloudConfigRepository
import com.belrilix.app.domain.server.ServerOrchestrator
import com.belrilix.app.domain.update.UpdateManager
import com.belrilix.app.viewmodel.settings.setSplitTunnelApps as storeSplitTunnelApps
import java.util.UUID
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Настройки приложения и конфигурация серверов. Один экземпляр на активити: его читают
 * MainActivity, графы навигации и экраны настроек.
 */
class SettingsViewModel(
    internal val appContext: Context,
    internal val prefs: AppPreferences,
    private val backupManager: BackupManager,
    internal val orchestrator: ServerOrchestrator,
    private val cloudConfigRepository: CloudConfigRepository,
    private val updateManager: UpdateManager,
) : ViewModel() {

    /**
     * state() shares eagerly in viewModelScope, so each value is collected from creation and the
     * given initial value shows only until storage emits.
     */
    val themeMode: StateFlow<String> = prefs.themeModeFlow.state(ThemeMode.SYSTEM)
    val dynamicTheme: StateFlow<Boolean> = prefs.dynamicThemeFlow.state(false)

    /** True, когда настройки темы прочитаны из хранилища. */
    val isInitialized: StateFlow<Boolean> =
        combine(prefs.themeModeFlow, prefs.dynamicThemeFlow) { _, _ -> true }.state(false)

    val serversSnapshot: StateFlow<ServersSnapshot> = prefs.serversSnapshot.state(ServersSnapshot())

    /** Клиентский конфиг активного сервера. */
    val clientConfig: StateFlow<ClientConfig> = combine(
        prefs.serversSnapshot, prefs.clientConfigFlow, flowOf(false),
    ) { snapshot, fallback, singBoxProxyMode ->
        ActiveClientSelector()(snapshot, fallback, singBoxProxyMode)
    }.state(ClientConfig())

    val privacyMode: StateFlow<Boolean> = prefs.privacyModeFlow.state(true)
    val developerMode: StateFlow<Boolean> = prefs.developerModeFlow.state(false)
    val developerModeRevealed: StateFlow<Boolean> = prefs.developerModeRevealedFlow.state(false)
    val nerdMode: StateFlow<Boolean> = prefs.nerdModeFlow.state(false)
    val seasonalDecor: StateFlow<Boolean> = prefs.seasonalDecorFlow.state(false)
    val autoConnect: StateFlow<Boolean> = prefs.autoConnectFlow.state(false)
    val hotspotProxy: StateFlow<Boolean> = prefs.hotspotProxyFlow.state(false)
    val restartServerOnSwitch: StateFlow<Boolean> = prefs.restartServerOnSwitchFlow.state(false)
    val suppressUpdatePrompt: StateFlow<Boolean> = prefs.suppressUpdatePromptFlow.state(false)
    val suppressTgPrompt: StateFlow<Boolean> = prefs.suppressTgPromptFlow.state(false)
    val cloudConfigLastSyncAt: StateFlow<Long> = prefs.cloudConfigLastSyncAtFlow.state(0L)
    /**
     * These defaults show only until the stored addresses arrive.
     */
    val proxyListen: StateFlow<String> = prefs.proxyListenFlow.state("0.0.0.0:56000")
    val proxyConnect: StateFlow<String> = prefs.proxyConnectFlow.state("127.0.0.1:40537")

    /**
     * internal, so other code in this module can write the preset list; screens read the read-only
     * performancePresetsList.
     */
    internal val _performancePresets = MutableStateFlow<List<PerformancePreset>>(emptyList())
    val performancePresetsList: StateFlow<List<PerformancePreset>> = _performancePresets.asStateFlow()

    /**
     * Buffered channel: a backup result waits until collected and goes to exactly one collector,
     * so a screen that subscribes late still gets it.
     */
    private val backupChannel = Channel<BackupEvent>(Channel.BUFFERED)
    /** Итоги экспорта и восстановления бэкапа, по одному на операцию. */
    val backupEvents: Flow<BackupEvent> = backupChannel.receiveAsFlow()

    /**
     * No replay and no buffer: with no subscriber the event is dropped, and with subscribers emit
     * waits until they take it.
     */
    private val cloudSyncFlow = MutableSharedFlow<CloudSyncEvent>()
    /** Итоги синхронизации облачного конфига, пока их кто-то слушает. */
    val cloudSyncEvents: Flow<CloudSyncEvent> = cloudSyncFlow

    private var updateServerClientJob: Job? = null

    init {
        // Every new client config value is handed to PresetReconciler in turn.
        viewModelScope.launch { clientConfig.collect(PresetReconciler(this@SettingsViewModel)) }
        viewModelScope.launch {
            // The loop ends only when viewModelScope is cancelled; the delay starts after each
            // sync finishes.
            while (true) {
                CloudConfigSync(this@SettingsViewModel)()
                delay(CLOUD_SYNC_PERIOD_MS)
            }
        }
    }
    private var saveClientConfigJob: Job? = null

    fun setThemeMode(mode: String) = edit { it.setThemeMode(mode) }
    fun setDynamicTheme(enabled: Boolean) = edit { it.setDynamicTheme(enabled) }
    fun setPrivacyMode(enabled: Boolean) = edit { it.setPrivacyMode(enabled) }
    fun setDeveloperMode(enabled: Boolean) = edit { it.setDeveloperMode(enabled) }
    fun revealDeveloperMode() = edit { it.setDeveloperModeRevealed(true) }
    fun setNerdMode(enabled: Boolean) = edit { it.setNerdMode(enabled) }
    fun setSeasonalDecor(enabled: Boolean) = edit { it.setSeasonalDecor(enabled) }
    fun setAutoConnect(enabled: Boolean) = edit { it.setAutoConnect(enabled) }
    fun setHotspotProxyEnabled(enabled: Boolean) = edit { it.setHotspotProxyEnabled(enabled) }
    fun setRestartServerOnSwitch(enabled: Boolean) = edit { it.setRestartServerOnSwitch(enabled) }
    fun setSuppressUpdatePrompt(enabled: Boolean) = edit { it.setSuppressUpdatePrompt(enabled) }
    fun setSuppressTgPrompt(enabled: Boolean) = edit { it.setSuppressTgPrompt(enabled) }

    /** Сбрасывает настройки приложения и кэш; серверы остаются. */
    fun resetAppSettings() = edit {
        it.resetAppSettings()
        // The cache is cleared after the settings reset, in the same coroutine.
        CacheCleaner(this@SettingsViewModel)()
    }

    fun applyServer(id: String?) {
        // A null id is ignored.
        id ?: return
        edit {
            it.setActiveServerId(id)
            // The restart runs after the new active id is stored, so it applies to the newly
            // chosen server, and only when restart-on-switch is on.
            if (it.restartServerOnSwitchFlow.first()) restartServerAndProxy()
        }
    }

    /** Добавляет сервер с именем [name]; [onAdded] получает его id. */
    fun addManualServer(name: String, onAdded: (String) -> Unit) {
        // onAdded runs only when addServer returns a non-null id.
        viewModelScope.launch { prefs.addServer(Server(UUID.randomUUID().toString(), name))?.let(onAdded) }
    }

    fun setActiveVkLink(link: String) = edit {
        // The link is trimmed before it is stored.
        it.updateActiveServer { server -> server.copy(client = server.client.copy(vkLink = link.trim())) }
    }

    fun setSplitTunnelMode(mode: String) = edit {
        it.updateActiveServer { server -> server.copy(client = server.client.copy(splitTunnelMode = mode)) }
    }

    fun setSplitTunnelApps(apps: String) {
        // The aliased import calls the package-level function; calling setSplitTunnelApps here
        // would resolve to this member and call itself.
        viewModelScope.launch { storeSplitTunnelApps(apps) }
    }

    fun renameServer(id: String, name: String) = edit {
        it.updateServer(id) { server -> server.copy(name = name) }
    }

    fun updateServerClient(id: String, transform: (ClientConfig) -> ClientConfig) = edit {
        it.updateServer(id) { server -> server.copy(client = transform(server.client)) }
    }

    fun saveClientConfig(config: ClientConfig, activeServerId: String? = null) {
        viewModelScope.launch { ClientConfigSaver(this@SettingsViewModel, config, activeServerId)() }
    }

    /** Правка конфига сервера [serverId] после паузы; новая правка отменяет ждущую. */
    fun updateServerClientDebounced(serverId: String, transform: (ClientConfig) -> ClientConfig) {
        // Cancelling the previous job drops an edit still waiting out its pause, so three edits
        // 200 ms apart end with only the last applied.
        updateServerClientJob?.cancel()
        updateServerClientJob = viewModelScope.launch {
            updateServerClientDebounced(DEBOUNCE_MS, serverId, transform)
        }
    }

    fun saveClientConfigDebounced(serverId: String?, transform: (ClientConfig) -> ClientConfig) {
        // The same cancel-and-relaunch pattern as above, on a separate job, so the two debounces
        // do not cancel each other.
        saveClientConfigJob?.cancel()
        saveClientConfigJob = viewModelScope.launch {
            saveClientConfigDebounced(DEBOUNCE_MS, serverId, transform)
        }
    }

    /** Провайдеры активного сервера следуют пресету или выбору пользователя. */
    fun setProvidersFollowPreset(follow: Boolean) = edit {
        it.updateActiveServer { server -> server.copy(client = server.client.copy(providersFollowPreset = follow)) }
    }

    fun setUserProviders(selected: List<String>, multiMode: String) = edit {
        it.updateActiveServer { server -> server.copy(client = server.client.applyUserProviders(selected, multiMode)) }
    }

    /** Синхронизирует облачный конфиг сейчас, вне расписания. */
    fun syncCloudConfig() {
        viewModelScope.launch { CloudConfigSync(this@SettingsViewModel)() }
    }

    /** Общий облачный конфиг и конфиг сервиса активного сервера: сохраняет со временем и сообщает итог. */
    internal suspend fun runCloudConfigSync() {
        // The steps run in order: save the shared config, fetch the active service's config if it
        // has a name, then record the time. Any failure skips the later steps, so the timestamp
        // marks only complete syncs.
        val event = try {
            prefs.saveCloudConfig(cloudConfigRepository.fetchRemote(""))
            // The fetch result is not used here.
            prefs.clientConfigFlow.first().cloudServiceName.takeIf { it.isNotBlank() }?.let { cloudConfigRepository.fetch(it) }
            prefs.setCloudConfigLastSyncAt(System.currentTimeMillis())
            CloudSyncEvent.Success
        } catch (e: CancellationException) {
            // Cancellation is rethrown so clearing the view model stops the loop instead of
            // reporting an error.
            throw e
        } catch (e: Exception) {
            CloudSyncEvent.Error(e.message ?: e.toString())
        }
        cloudSyncFlow.emit(event)
    }

    /** Прогревает кэши конфигов сервисов [services]; сбой одного не мешает остальным. */
    suspend fun prefetchServiceCaches(services: Set<String>) {
        // runCatching wraps each service on its own, so one failing fetch still lets the rest run.
        services.forEach { runCatching { cloudConfigRepository.fetchForService(it) } }
    }

    /** При выходе из аккаунта серверы теряют ключ профиля и его WireGuard-конфиг. */
    suspend fun clearProfileKeyOnLogout() {
        // The snapshot is read once, and each server holding a profile key is updated separately.
        prefs.serversSnapshot.first().list.filter { it.client.profileKeyId != null }.forEach { server ->
            prefs.updateServer(server.id) {
                it.copy(client = it.client.copy(profileKeyId = null, wireGuardConfig = "", cloudServiceName = ""))
            }
        }
    }

    /** Пресеты для [cfg]: из кэша его сервиса, иначе из общего конфига (или встроенные), и пресет разработчика. */
    internal suspend fun resolvePresetsFor(cfg: ClientConfig): List<PerformancePreset> =
        cfg.cloudServiceName.takeIf { it.isNotBlank() }?.let { cloudConfigRepository.cachedForService(it)?.presets }
            .orEmpty().ifEmpty { cloudConfigRepository.cachedOrFallback().presets } + PerformancePreset.developer()

    /** Сервер, который следует пресету, снова приводится к нему, когда пресет разошёлся с конфигом. */
    internal suspend fun reconcilePerformancePreset(targetId: String, cfg: ClientConfig, presets: List<PerformancePreset>) {
        val id = cfg.performancePresetId
        // A blank id or the developer preset is never forced back.
        if (id.isBlank() || id == PerformancePreset.ID_DEVELOPER) return
        // An id missing from the list falls back to the default preset; with no default, nothing
        // changes.
        val preset = presets.find { it.id == id } ?: presets.find { it.isDefault } ?: return
        // The config is rewritten only when it differs from the preset, so an already matching
        // config causes no write.
        if (!preset.matches(cfg)) prefs.updateServer(targetId) { it.copy(client = preset.applyTo(it.client)) }
    }

    /** A chosen preset other than the developer one sets the threads and link counts. */
    fun isPerformancePresetLocked(config: ClientConfig, presets: List<PerformancePreset>): Boolean =
        presets.any { it.id == config.performancePresetId && !it.isDeveloper }

    fun currentPerformancePreset(config: ClientConfig, presets: List<PerformancePreset>): PerformancePreset? =
        PerformancePreset.pick(presets, config.performancePresetId)

    /** Applies [preset] to server [serverId]'s client config; null is the active server. */
    fun applyPerformancePresetToServer(serverId: String?, preset: PerformancePreset) = edit {
        val apply = { server: Server -> server.copy(client = preset.applyTo(server.client)) }
        // A null serverId targets the active server.
        if (serverId == null) it.updateActiveServer(apply) else it.updateServer(serverId, apply)
    }

    /** Шифрует настройки паролем и пишет их в [uri]. */
    fun exportBackup(uri: Uri, password: String) {
        viewModelScope.launch {
            val event = try {
                // The export runs first and the write runs on IO; any failure other than
                // cancellation becomes ExportFailed.
                val bytes = backupManager.export(password)
                withContext(Dispatchers.IO) { BackupWriter(this@SettingsViewModel, uri, bytes)() }
                BackupEvent.ExportSuccess
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                BackupEvent.ExportFailed
            }
            backupChannel.send(event)
        }
    }

    /** Читает бэкап из [uri], расшифровывает паролем и восстанавливает настройки и серверы. */
    fun restoreBackup(uri: Uri, password: String) {
        viewModelScope.launch {
            // A read failure is reported as IO before any decoding is tried.
            val bytes = try {
                withContext(Dispatchers.IO) { BackupReader(this@SettingsViewModel, uri)() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                backupChannel.send(BackupEvent.RestoreFailed(RestoreFailReason.IO))
                return@launch
            }
            val event = try {
                BackupEvent.RestoreSuccess(backupManager.restore(backupManager.decode(bytes, password)))
            } catch (e: CancellationException) {
                throw e
            } catch (e: AEADBadTagException) {
                BackupEvent.RestoreFailed(RestoreFailReason.BAD_PASSWORD)
            } catch (e: Exception) {
                BackupEvent.RestoreFailed(RestoreFailReason.BAD_FILE)
            }
            backupChannel.send(event)
        }
    }

    private val _serverCleanupState = MutableStateFlow<ServerCleanupState>(ServerCleanupState.Idle)
    /** Progress and result of cleaning a server's machine. */
    val serverCleanupState: StateFlow<ServerCleanupState> = _serverCleanupState.asStateFlow()
    private var serverSyncJob: Job? = null

    /** Pushes the active server's settings to its machine after a pause; a new call restarts the pause. */
    fun scheduleServerSync() {
        // For example, calls at 0 ms and 300 ms give one sync at about 900 ms.
        serverSyncJob?.cancel()
        serverSyncJob = viewModelScope.launch {
            delay(DEBOUNCE_MS)
            restartServerAndProxy()
        }
    }

    /** Stores the active server's addresses and options and applies them on its machine. */
    fun applyServerConfig(
        listen: String,
        connect: String,
        proxyMode: String,
        obfProfile: String,
        obfKey: String,
        obfTimingMs: Int,
        transform: (ServerOpts) -> ServerOpts,
    ) = updateServerConfig(null, listen, connect, proxyMode, obfProfile, obfKey, obfTimingMs, transform)

    /** Stores server [id]'s addresses and options; the active server's (null) also go to its machine. */
    fun updateServerConfig(
        id: String?,
        listen: String,
        connect: String,
        proxyMode: String,
        obfProfile: String,
        obfKey: String,
        obfTimingMs: Int,
        transform: (ServerOpts) -> ServerOpts,
    ) {
        viewModelScope.launch {
            // A server set up over SSH is dialled at its SSH host on the listen port, as the setup wizard forms it.
            val addresses = { server: Server ->
                val client = server.ssh?.let { server.client.copy(serverAddress = "${it.host}:${listen.substringAfterLast(':')}") }
                server.copy(proxyListen = listen, proxyConnect = connect, client = client ?: server.client)
            }
            if (id == null) prefs.updateActiveServer(addresses) else prefs.updateServer(id, addresses)
            updateOpts(id) {
                // Only "tcp" sets tcpMode. transform runs after the fixed fields are set, so it
                // sees and can override them.
                transform(it.copy(tcpMode = proxyMode == "tcp", obfProfile = obfProfile, obfKey = obfKey, obfTimingMs = obfTimingMs))
            }
            // Only the active server's settings are pushed to its machine, after the addresses and
            // options are stored.
            if (id == null) scheduleServerSync()
        }
    }

    /** Deletes server [id]; with [cleanup] first removes the app's server from its machine (the result in [serverCleanupState]). */
    fun deleteServer(id: String, cleanup: Boolean) {
        // Without cleanup, the server is removed from storage only.
        if (!cleanup) {
            edit { it.deleteServer(id) }
            return
        }
        // Running is set before the coroutine starts, so the screen sees it at once.
        _serverCleanupState.value = ServerCleanupState.Running
        viewModelScope.launch {
            _serverCleanupState.value = try {
                // A missing id throws from first, and a server without SSH throws here; both end
                // as Error.
                val ssh = prefs.serversSnapshot.first().list.first { it.id == id }.ssh
                    ?: throw IllegalStateException("no SSH settings")
                // The server is deleted from storage only after uninstall returns, so a failed
                // cleanup keeps it.
                ServerCleanupState.Done(orchestrator.withServer(ssh) { uninstall() }).also { prefs.deleteServer(id) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ServerCleanupState.Error(e.message ?: e.toString())
            }
        }
    }

    fun resetCleanup() {
        // Returns the cleanup state to Idle so a new cleanup can be shown from scratch.
        _serverCleanupState.value = ServerCleanupState.Idle
    }

    /** The app's own update, shown by UpdateDialogs and the app settings. */
    val updateState: StateFlow<UpdateState> = updateManager.state

    /** Checks the release of [serviceName] (null: the logged-in account's); a [silent] check shows only an update. */
    fun checkForUpdate(serviceName: String?, silent: Boolean = false) {
        viewModelScope.launch { updateManager.check(serviceName, silent) }
    }

    fun downloadUpdate() {
        viewModelScope.launch { updateManager.download() }
    }

    /**
     * These two calls pass straight through to UpdateManager; their progress shows in updateState.
     */
    fun installUpdate() = updateManager.install()
    fun resetUpdate() = updateManager.reset()

    private fun edit(block: suspend (AppPreferences) -> Unit) {
        // Launches in viewModelScope and returns at once; callers get no completion signal.
        viewModelScope.launch { block(prefs) }
    }

    private fun <T> Flow<T>.state(initial: T): StateFlow<T> =
        stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    internal companion object {
        // Debounce pause of 600 ms for edits and server syncs; the cloud sync period of 300,000 ms
        // is five minutes.
        const val DEBOUNCE_MS = 600L
        const val CLOUD_SYNC_PERIOD_MS = 300_000L
    }
}
