/*
 * Talks to the client HTTP API to log in, list keys, download key configs and post device
 * telemetry. It caches results in AppPreferences so the key list and configs stay usable offline.
 * Every request goes through open, then postJson or getText, then readResponse, which turns
 * non-2xx codes into ApiException and updates the shared unauthorized counter and the
 * sessionWarning flow. Token and login are read from prefs on each call, so login must have saved
 * a session before key calls succeed. startSessionWatch runs a background loop that re-syncs keys
 * periodically, and three consecutive probe 401s on a validated non-VPN network raise
 * sessionWarning.
 */
package com.belrilix.app.domain.client

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.data.DeviceMetadata
import com.belrilix.app.data.client.ClientKey
import com.belrilix.app.domain.update.UpdateReleaseParser
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import kotlin.text.Charsets

// Client API (api/client/*).
class ClientRepository(
    private val context: Context,
    private val prefs: AppPreferences,
) {
    /**
     * Exposes the preference flow directly, so it changes as soon as login saves a session or
     * logout clears it.
     */
    val session = prefs.clientSessionFlow

    // True once UNAUTHORIZED_STRIKE_LIMIT consecutive session probes were
    // answered with 401; reset by any authorized response.
    private val _sessionWarning = MutableStateFlow(false)
    val sessionWarning: StateFlow<Boolean> = _sessionWarning.asStateFlow()

    /**
     * Serializes counter updates with the flag writes, so a reset and a strike cannot interleave
     * and leave the flag out of step with the count.
     */
    private val authMutex = Mutex()
    /**
     * Updated only while holding authMutex; it counts probe 401s since the last authorized
     * response.
     */
    private val consecutiveUnauthorized = AtomicInteger(0)

    /**
     * Keeps only keys whose isWireGuardTurn() is true, the same filter syncKeysFromServer applies
     * before saving.
     */
    suspend fun loadCachedKeys(login: String): List<ClientKey>? {
        return prefs.loadClientKeys(login)
            ?.filter { it.isWireGuardTurn() }
    }

    /**
     * Login is unauthenticated (auth = null), so a 401 here ends up as a plain ApiException(401)
     * from readResponse and never counts as a strike. It uses the longer probe timeouts, 30 s
     * connect and 60 s read.
     */
    suspend fun login(login: String, password: String): Result<List<ClientKey>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = JSONObject().apply {
                    put("login", login.trim())
                    put("password", password)
                }.toString()
                val res = postJson(
                    CLIENT_API + "/login",
                    body,
                    auth = null,
                    connectTimeoutMs = SESSION_PROBE_CONNECT_MS,
                    readTimeoutMs = SESSION_PROBE_READ_MS,
                )
                val json = JSONObject(res)
                val token = json.getString("token")
                val user = json.getJSONObject("user").getString("login")
                // Must precede syncKeysFromServer, which reads the token back from prefs. If the
                // key sync below throws, the Result is a failure but the session stays saved.
                prefs.saveClientSession(token, user)
                clearSessionWarning()
                // Telemetry is best effort: its failure does not fail the login.
                runCatching { sendTelemetryInternal(token, user, "auto") }
                // The key list returned here becomes the login Result's value.
                syncKeysFromServer(user)
            }
        }

    /**
     * Clears the warning first so observers stop seeing it before the stored session and caches
     * are wiped.
     */
    suspend fun logout() {
        clearSessionWarning()
        prefs.clearClientSession()
        prefs.clearClientKeysCache()
        prefs.clearXTurnServiceCaches()
    }

    suspend fun rememberedLogin(): String? =
        prefs.clientLogin()

    suspend fun refreshKeysFromServer(): Result<List<ClientKey>> =
        withContext(Dispatchers.IO) {
            // With no remembered login this fails without touching the network.
            val login = prefs.clientLogin()
                ?: return@withContext Result.failure(ApiException(401, "unauthorized"))
            runCatching { syncKeysFromServer(login) }
        }

    suspend fun fetchKeys(): Result<KeysFetchResult> =
        withContext(Dispatchers.IO) {
            val login = prefs.clientLogin()
                ?: return@withContext Result.failure(ApiException(401, "unauthorized"))
            // On success endpointReachable is true and the fresh list has already been saved by
            // syncKeysFromServer.
            try {
                Result.success(KeysFetchResult(syncKeysFromServer(login), endpointReachable = true))
            } catch (e: Exception) {
                // HTTP errors such as 401 or 500 come back as ApiException, which counts as
                // reachable, so they are returned as failures rather than masked by the cache.
                if (!isKeysEndpointUnreachable(e)) {
                    return@withContext Result.failure(e)
                }
                val cached = prefs.loadClientKeys(login)
                    ?.filter { it.isWireGuardTurn() }
                // An empty or absent cache returns the original network error instead of an empty
                // list.
                if (!cached.isNullOrEmpty()) {
                    // Offline fallback to the cached key list.
                    return@withContext Result.success(
                        KeysFetchResult(cached, endpointReachable = false),
                    )
                }
                Result.failure(e)
            }
        }

    /**
     * probe only switches getText to the longer timeouts and lets a 401 count as a strike. The
     * filtered list overwrites the cached keys for this login.
     */
    private suspend fun syncKeysFromServer(login: String, probe: Boolean = false): List<ClientKey> {
        val token = prefs.clientToken() ?: throw ApiException(401, "unauthorized")
        val raw = getText(CLIENT_API + "/keys", auth = token, probe = probe)
        val keys = ClientKey.listFromJson(raw).filter { it.isWireGuardTurn() }
        prefs.saveClientKeys(login, keys)
        return keys
    }

    // Download one client key config from the server (GET /keys/.../download).
    suspend fun downloadKeyConfig(key: ClientKey): Result<String> =
        withContext(Dispatchers.IO) {
            // Token and login are checked before any request, so an absent session fails with 401
            // without any network call.
            runCatching {
                val token = prefs.clientToken() ?: throw ApiException(401, "unauthorized")
                val login = prefs.clientLogin()
                    ?: throw ApiException(401, "unauthorized")
                // The name is encoded for the path, so "my key" becomes "my%20key".
                val enc = URLEncoder.encode(key.name, Charsets.UTF_8.name()).replace("+", "%20")
                val text = getText(
                    CLIENT_API + "/keys/" + enc + "/download",
                    auth = token,
                )
                // A 2xx response with a blank body is reported as 502 and is not cached, so an
                // older cached config survives.
                if (text.isBlank()) {
                    throw ApiException(502, "empty config")
                }
                // Stored per login and key id; resolveKeyConfig and cachedKeyConfigIds read this
                // store.
                prefs.saveClientKeyConfig(login, key.id, text)
                text
            }
        }

    // Resolve a key config for connect/QR/share: network first, then local file.
    suspend fun resolveKeyConfig(key: ClientKey): Result<ResolvedKeyConfig> =
        withContext(Dispatchers.IO) {
            // The login is needed for the cache lookup even when the download succeeds.
            val login = prefs.clientLogin()
                ?: return@withContext Result.failure(ApiException(401, "unauthorized"))

            // Without a token the download is skipped entirely and only the cache is consulted.
            if (prefs.clientToken() != null) {
                val download = downloadKeyConfig(key)
                download.getOrNull()?.let { text ->
                    return@withContext Result.success(ResolvedKeyConfig(text, fromCache = false))
                }
                val err = download.exceptionOrNull()
                // Only connection-level errors fall through to the cache. For example, a 404
                // ApiException is returned as is, while an UnknownHostException uses the cached
                // config.
                if (err != null && !isKeysEndpointUnreachable(err)) {
                    return@withContext Result.failure(err)
                }
            }

            val cached = prefs.loadClientKeyConfig(login, key.id)
            if (!cached.isNullOrBlank()) {
                return@withContext Result.success(ResolvedKeyConfig(cached, fromCache = true))
            }
            // Code 0 marks a local failure with no HTTP status behind it.
            Result.failure(ApiException(0, "Нет сохранённого конфига ключа"))
        }

    // Cache every key config that is available so the list can show a cached
    // marker and work offline. Unavailable keys are skipped. Also prunes
    // configs of ids no longer in the list.
    suspend fun prefetchKeyConfigs(keys: List<ClientKey>) {
        // Quietly does nothing without a session; it returns Unit, not a Result.
        val login = prefs.clientLogin() ?: return
        if (prefs.clientToken() == null) {
            return
        }
        // Built from every key, including unavailable ones, so their existing cached configs are
        // not pruned.
        val currentIds = keys.map { it.id }.toSet()
        // Downloads run one after another; each failure is ignored and the loop moves on.
        for (key in keys.filter { !it.isUnavailableKey() }) {
            runCatching { downloadKeyConfig(key) }
        }
        // Runs after all downloads, removing configs whose ids are not in currentIds.
        prefs.pruneClientKeyConfigs(login, currentIds)
    }

    // Key ids with a locally cached config.
    suspend fun cachedKeyConfigIds(login: String): Set<Int> =
        prefs.loadCachedKeyConfigIds(login)

    // Best-effort POST to /desktop-meta.
    suspend fun sendTelemetry(wireguardMode: String = "auto") {
        // Without a session this silently sends nothing.
        withContext(Dispatchers.IO) {
            val token = prefs.clientToken() ?: return@withContext
            val login = prefs.clientLogin() ?: return@withContext
            runCatching { sendTelemetryInternal(token, login, wireguardMode) }
        }
    }

    // Quiet background freshness loop tied to a scope.
    // While a session is active it probes the account every SESSION_PROBE_INTERVAL_MS
    // to catch an expiry the user would otherwise only meet on the next action.
    // Gated by reliable internet; a long probe read-timeout tolerates slow
    // links. The scope cancels the loop when the owner is destroyed.
    fun startSessionWatch(scope: CoroutineScope) {
        // The token is checked on each pass, so the loop idles after logout and resumes after a
        // new login. The delay follows the probe, so the period is probe time plus 120 s.
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                if (prefs.clientToken() != null) {
                    runCatching { probeSession() }
                }
                delay(SESSION_PROBE_INTERVAL_MS)
            }
        }
    }

    // Lightweight freshness probe: re-sync keys with a long read timeout and let
    // a 401 drive the strike handling. Skipped without internet
    // so an outage is not mistaken for an expired session.
    suspend fun probeSession() {
        // Also callable directly. It returns early without a session or internet, and any failure
        // is swallowed, so it only takes effect through the strike counter and cached keys.
        val login = prefs.clientLogin() ?: return
        if (prefs.clientToken() == null) {
            return
        }
        if (!hasReliableInternet()) {
            return
        }
        runCatching { syncKeysFromServer(login, probe = true) }
    }

    /**
     * Resets both the count and the flag; login and logout call this.
     */
    private suspend fun clearSessionWarning() {
        authMutex.withLock {
            consecutiveUnauthorized.set(0)
            _sessionWarning.value = false
        }
    }

    /**
     * Any authenticated 2xx response, not only a probe, clears the strike count.
     */
    private suspend fun onAuthorizedResponse() {
        authMutex.withLock {
            consecutiveUnauthorized.set(0)
            _sessionWarning.value = false
        }
    }

    /**
     * A 401 seen without validated internet is not counted. With a limit of 3, probes at roughly
     * 0, 2 and 4 minutes that all return 401 raise the flag on the third.
     */
    private suspend fun onUnauthorizedProbe() {
        if (!hasReliableInternet()) {
            return
        }
        authMutex.withLock {
            // The comparison is >=, so each further 401 past the limit keeps the flag set.
            if (consecutiveUnauthorized.incrementAndGet() >= UNAUTHORIZED_STRIKE_LIMIT) {
                _sessionWarning.value = true
            }
        }
    }

    /**
     * Needs an active network that has internet, is validated, and is not a VPN. While traffic
     * runs over a VPN this returns false, so probes and strikes pause.
     */
    private fun hasReliableInternet(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return false
        }
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
            return false
        }
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun appVersionName(): String {
        // A failed lookup or a null versionName both fall back to "0.0.0" before normalization.
        val raw = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "0.0.0"
        return UpdateReleaseParser.normalizeVersion(raw)
    }

    /**
     * The response body is discarded. Errors propagate, and both callers wrap this in runCatching.
     */
    private suspend fun sendTelemetryInternal(
        token: String,
        login: String,
        wireguardMode: String,
    ) {
        val version = appVersionName()
        val body = JSONObject().apply {
            put("client_kind", "demo-turn-android")
            put("os", "android")
            // Uses the first supported ABI, or an empty string if the list is empty.
            put("arch", Build.SUPPORTED_ABIS.firstOrNull().orEmpty())
            put("cpu", DeviceMetadata.cpuDescription())
            put("ram", DeviceMetadata.totalRamLabel(context))
            put("ram_mb", DeviceMetadata.totalRamMb(context))
            put("os_version", Build.VERSION.RELEASE)
            put("app_version", version)
            put("wireguard_mode", wireguardMode)
            // Instant.toString gives an ISO-8601 UTC timestamp.
            put("timestamp", Instant.now().toString())
            put("login", login)
        }.toString()
        postJson(CLIENT_API + "/desktop-meta", body, auth = token)
    }

    /**
     * The request counts as authenticated only when a token is passed, which decides whether 401
     * and 2xx responses touch the strike state.
     */
    private suspend fun postJson(
        url: String,
        body: String,
        auth: String?,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = READ_TIMEOUT_MS,
    ): String {
        val connection = open(url, auth, connectTimeoutMs, readTimeoutMs)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        return try {
            // Writing the body opens the connection; disconnect in finally runs even if the write
            // or the read throws.
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            readResponse(connection, authenticated = auth != null)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Always passes authenticated = true to readResponse, even when auth is null.
     */
    internal suspend fun getText(url: String, auth: String?, probe: Boolean = false): String {
        // Session probes get longer timeouts so a slow link is not
        // mistaken for a dead session.
        val connectMs = if (probe) SESSION_PROBE_CONNECT_MS else CONNECT_TIMEOUT_MS
        val readMs = if (probe) SESSION_PROBE_READ_MS else READ_TIMEOUT_MS
        val connection = open(url, auth, connectMs, readMs)
        connection.requestMethod = "GET"
        return try {
            readResponse(connection, authenticated = true, probe = probe)
        } finally {
            connection.disconnect()
        }
    }

    private fun open(
        url: String,
        auth: String?,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = READ_TIMEOUT_MS,
    ): HttpURLConnection {
        // The URL is used as given, so callers must encode path parts themselves, as
        // downloadKeyConfig does.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("Accept", "application/json")
        // Identifies the Android client to the server.
        connection.setRequestProperty("X-Client-App", "android")
        // appVersionName is looked up again for every request.
        connection.setRequestProperty("User-Agent", "Demo-Turn-Android/${appVersionName()}")
        // The Bearer header is added only when a token is supplied; login omits it.
        if (auth != null) {
            connection.setRequestProperty("Authorization", "Bearer $auth")
        }
        return connection
    }

    private suspend fun readResponse(
        connection: HttpURLConnection,
        authenticated: Boolean,
        probe: Boolean = false,
    ): String {
        // Reading responseCode sends the request; errorStream may be null for an empty error body,
        // and that becomes "".
        val code = connection.responseCode
        val stream = if (code in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        val text = stream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
        // The 401 check comes before the success reset, so an unauthorized reply never clears
        // strikes.
        if (authenticated && code == 401) {
            // Every 401 fails the request; only session probes count
            // toward the strike limit.
            if (probe) {
                onUnauthorizedProbe()
            }
            throw ApiException(401, text.ifBlank { "unauthorized" })
        }
        if (authenticated && code in 200..299) {
            onAuthorizedResponse()
        }
        if (code !in 200..299) {
            // An empty error body yields a message like "HTTP 503".
            throw ApiException(code, text.ifBlank { "HTTP $code" })
        }
        return text
    }

    /**
     * Carries the HTTP status, or a local code: 0 for no cached config, 502 for an empty download.
     * isKeysEndpointUnreachable treats every instance as a server that was reached.
     */
    open class ApiException(val code: Int, message: String) : Exception(message)

    class SessionExpiredException : ApiException(401, "session_expired")

    // Reachability from the keys fetch itself; config downloads use resolve/cache fallback.
    data class KeysFetchResult(
        val keys: List<ClientKey>,
        val endpointReachable: Boolean,
    )

    /**
     * fromCache is true only when the network step was skipped or hit a connection-level error and
     * the stored config was used.
     */
    data class ResolvedKeyConfig(
        val text: String,
        val fromCache: Boolean,
    )

    /**
     * CLIENT_API is a getter, so the system property is read again on every request and a change
     * applies to the next call.
     */
    companion object {
        // The setting `belrilix.clientApi` points the client API elsewhere (a backend on this machine).
        internal val CLIENT_API: String
            get() = System.getProperty("belrilix.clientApi") ?: "https://client-api.example/api/client"

        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000

        // Timeouts for session freshness probes on slow links.
        const val SESSION_PROBE_CONNECT_MS = 30_000
        /**
         * Also used by login, not only by probes.
         */
        const val SESSION_PROBE_READ_MS = 60_000

        // Background session-freshness loop period.
        const val SESSION_PROBE_INTERVAL_MS = 120_000L

        // Consecutive unauthorized probe responses before the session warning
        // is raised, so a single transient 401 does not trigger it.
        const val UNAUTHORIZED_STRIKE_LIMIT = 3

        /**
         * Walks the cause chain and returns true at the first IOException, which covers the four
         * listed types. For example, a RuntimeException wrapping a ConnectException returns true.
         * A chain without any IOException, such as a JSON parse error, returns false, as does any
         * ApiException at the top.
         */
        fun isKeysEndpointUnreachable(error: Throwable): Boolean {
            if (error is ApiException) return false
            var cur: Throwable? = error
            while (cur != null) {
                when (cur) {
                    is SocketTimeoutException,
                    is ConnectException,
                    is UnknownHostException,
                    is SSLException,
                    -> return true
                }
                if (cur is IOException) {
                    return true
                }
                cur = cur.cause
            }
            return false
        }
    }
}
