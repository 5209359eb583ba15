package com.quatatro.ptt.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.quatatro.ptt.data.dto.GroupDto
import com.quatatro.ptt.di.RefreshAuthInterceptor
import com.quatatro.ptt.util.JwtUtil
import dagger.hilt.android.qualifiers.ApplicationContext
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * In-memory presence state pushed by Socket.IO (`presence_changed` events).
 *
 * `ensureConnected` instantiates the underlying socket and connects it; `seedFromGroups` writes
 * the initial counts from group lists before the first socket event arrives.
 */
@Singleton
class PresenceRepository @Inject constructor(
  @ApplicationContext private val context: Context,
  private val tokenStore: TokenStore,
  private val tokenRefresher: RefreshAuthInterceptor,
  @Named("apiBaseUrl") private val apiBaseUrl: String
) {
  companion object {
    private const val TAG = "PresenceRepository"
    private const val HEARTBEAT_INTERVAL_MS = 25_000L
    private const val PRESENCE_TOKEN_REFRESH_SKEW_SECONDS = 90L
    private const val DEFAULT_NETWORK_LOSS_DEBOUNCE_MS = 750L
    private const val NETWORK_RECOVERY_THROTTLE_MS = 1_500L
    private val DIRECT_CALL_EVENT_NAMES = listOf(
      "direct_call.incoming",
      "direct_call.ringing",
      "direct_call.accepted",
      "direct_call.voice_ready",
      "direct_call.rejected",
      "direct_call.cancelled",
      "direct_call.ended",
      "direct_call.timeout"
    )
  }

  private var socketFactory: (String, IO.Options) -> Socket = { base, opts -> IO.socket(base, opts) }
  private var connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
  private var networkLossDebounceMs = DEFAULT_NETWORK_LOSS_DEBOUNCE_MS

  constructor(
    context: Context,
    tokenStore: TokenStore,
    tokenRefresher: RefreshAuthInterceptor,
    apiBaseUrl: String,
    socketFactory: (String, IO.Options) -> Socket,
    connectivityManager: ConnectivityManager =
      context.getSystemService(ConnectivityManager::class.java)!!,
    networkRecoveryDebounceMs: Long = DEFAULT_NETWORK_LOSS_DEBOUNCE_MS
  ) : this(context, tokenStore, tokenRefresher, apiBaseUrl) {
    // This constructor lets the socket factory and connectivity manager be supplied; its debounce
    // argument sets the delay before a network loss is acted on.
    this.socketFactory = socketFactory
    this.connectivityManager = connectivityManager
    networkLossDebounceMs = networkRecoveryDebounceMs
  }

  // Socket and tokens are accessed from socket.io callback threads as well as caller coroutines.
  // User-driven lifecycle methods serialize on socketLifecycleLock; credential/logout changes are
  // caught by the generation checks in canCreateSocket.
  private val socketLifecycleLock = Any()
  private val socketConnectMutex = Mutex()
  private val connectivityLock = Any()
  internal var socket: Socket? = null
  @Volatile private var credentialChange: RefreshAuthInterceptor.CredentialChangeLease? = null
  private var currentToken: String? = null
  private var currentSocketAuthGeneration: Long? = null
  private var heartbeatJob: Job? = null
  @Volatile private var networkCallback: ConnectivityManager.NetworkCallback? = null
  private var pendingNetworkLossJob: Job? = null
  @Volatile private var currentValidatedNetwork: Network? = null
  private var hasObservedValidatedNetwork = false
  private val heartbeatScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val presenceNetworkGeneration = AtomicLong(0)
  private val lastNetworkRecoveryMs = AtomicLong(0)

  internal val watchedGroups: MutableSet<String> = ConcurrentHashMap.newKeySet()
  internal val joinedGroups: MutableSet<String> = ConcurrentHashMap.newKeySet()

  /** Outer reconnect backoff, used once socket.io's own reconnect attempts are exhausted. */
  internal val reconnectBackoff = PresenceReconnectBackoff()
  internal val reconnectBackoffLock = Any()
  internal var reconnectExhaustedJob: Job? = null

  /**
   * Monotonically increasing counter, seeded with `0L` and bumped on every socket `connect`
   * after the watched/joined groups have been re-asserted. Observers compare the current value
   * with an earlier snapshot to notice reconnects.
   */
  private val _connectionEvents = MutableStateFlow(0L)
  val connectionEvents: StateFlow<Long> = _connectionEvents.asStateFlow()

  /** Counter behind [connectionEvents]; incremented on every socket connect. */
  private val connectionEpoch = AtomicLong(0L)
  private val socketLifecycleGeneration = AtomicLong(0L)
  private val socketInstanceSequence = AtomicLong(0L)
  private val forceReconnectRequestGeneration = AtomicLong(0L)
  private val pendingForceReconnects = AtomicInteger(0)

  private val _presence = MutableStateFlow<Map<String, GroupPresence>>(emptyMap())
  val presence: StateFlow<Map<String, GroupPresence>> = _presence.asStateFlow()

  private val _directCallEvents = MutableSharedFlow<DirectCallEvent>(
    replay = 0,
    extraBufferCapacity = 64
  )
  val directCallEvents: SharedFlow<DirectCallEvent> = _directCallEvents.asSharedFlow()

  /**
   * Blocks socket creation while the credentials change and closes the live socket. Watched and
   * joined groups are kept so [resumeAfterCredentialChange] can reconnect with them.
   */
  fun pauseForCredentialChange(lease: RefreshAuthInterceptor.CredentialChangeLease) {
    synchronized(socketLifecycleLock) {
      check(
        credentialChange == null &&
          tokenStore.authSessionGeneration() == lease.generation &&
          !tokenStore.isActiveLogout()
      ) { "会话已变更，请重新登录" }
      credentialChange = lease
      socketLifecycleGeneration.incrementAndGet()
      closeSocket(clearSubscriptions = false)
    }
  }

  suspend fun resumeAfterCredentialChange(lease: RefreshAuthInterceptor.CredentialChangeLease) {
    synchronized(socketLifecycleLock) {
      // Only the lease that paused the socket can resume it.
      if (credentialChange !== lease) return
      credentialChange = null
      // The pause is cleared even if the session changed; socket creation is unblocked, but this
      // call does not reconnect.
      if (tokenStore.authSessionGeneration() != lease.generation || tokenStore.isActiveLogout()) return
    }
    try {
      // Passing the lease generation keeps this call from connecting on behalf of a newer session.
      ensureConnected(authGeneration = lease.generation)
    } catch (e: Exception) {
      // A later explicit foreground/subscribe can reconnect once network and token state allow it.
      Log.w(TAG, "[presence] reconnect after credential change deferred")
    }
  }

  fun seedFromGroups(groups: List<GroupDto>) {
    val now = System.currentTimeMillis()
    // CAS read-merge-write — avoids overwriting a fresher socket event written concurrently.
    while (true) {
      val current = _presence.value
      val next = current.toMutableMap()
      groups.forEach { group ->
        val existing = next[group.id]
        // Prefer the group's memberCount when positive; otherwise keep the larger of the known
        // total and online counts. The total never drops below the known online count.
        val memberTotal = group.memberCount.coerceAtLeast(0)
        // Example: memberCount 10 with 12 known online gives a total of 12; memberCount 0 with a
        // known total of 8 and 3 online keeps 8.
        val canonicalTotal =
          if (memberTotal > 0) max(memberTotal, existing?.onlineCount ?: 0)
          else max(existing?.totalCount ?: 0, existing?.onlineCount ?: 0)
        next[group.id] = GroupPresence(
          groupId = group.id,
          onlineCount = existing?.onlineCount ?: 0,
          totalCount = canonicalTotal,
          updatedAt = now,
          onlineUserIds = existing?.onlineUserIds
        )
      }
      if (_presence.compareAndSet(current, next)) return
    }
  }

  /** Connects, ensuring at least one socket exists. Idempotent. */
  suspend fun ensureConnected() {
    ensureConnected(tokenStore.authSessionGeneration())
  }

  private suspend fun ensureConnected(authGeneration: Long) {
    // The lifecycle generation is read before waiting on the mutex, so a disconnect or credential
    // pause that lands during the wait or the token refresh makes canCreateSocket fail below.
    val observedLifecycleGeneration = socketLifecycleGeneration.get()
    socketConnectMutex.withLock {
      // A queued forceReconnect takes precedence: this call backs off instead of building a socket
      // that the forced rebuild would replace straight away.
      if (
        credentialChange != null ||
        pendingForceReconnects.get() > 0 ||
        tokenStore.authSessionGeneration() != authGeneration
      ) return
      val token = tokenForPresenceConnect(
        reason = "ensure_connected",
        authGeneration = authGeneration
      ) ?: return
      synchronized(socketLifecycleLock) {
        if (
          !canCreateSocket(observedLifecycleGeneration) ||
          tokenStore.authSessionGeneration() != authGeneration
        ) return
        val existing = socket
        // The socket is reused only when both the token and the auth generation match; otherwise
        // it is rebuilt.
        if (
          existing != null &&
          currentToken == token &&
          currentSocketAuthGeneration == authGeneration
        ) {
          if (!existing.connected()) {
            Log.d(
              TAG,
              "[presence] reconnect existing socket watched=${watchedGroups.size} joined=${joinedGroups.size}"
            )
            existing.connect()
          }
          return
        }
        // Subscriptions are kept so the connect handler can re-emit them on the new socket.
        closeSocket(clearSubscriptions = false)
        currentToken = token
        createSocket(token, authGeneration)
      }
    }
  }

  suspend fun forceReconnect(reason: String) {
    // Take the same queue as ensureConnected() before copying subscription sets; otherwise the
    // socket constructor can restore an older set and omit rooms joined while reconnect waited.
    val requestedGeneration = forceReconnectRequestGeneration.incrementAndGet()
    // Counted before waiting on the mutex so ensureConnected yields while a forced rebuild is
    // queued; the finally block undoes the count on every exit path.
    pendingForceReconnects.incrementAndGet()
    try {
      socketConnectMutex.withLock {
        if (
          credentialChange != null ||
          forceReconnectRequestGeneration.get() != requestedGeneration
        ) return
        val authGeneration = tokenStore.authSessionGeneration()
        val observedLifecycleGeneration = socketLifecycleGeneration.get()
        val watched = watchedGroups.toSet()
        val joined = joinedGroups.toSet()
        Log.w(
          TAG,
          "[presence] force reconnect reason=$reason watched=${watched.size} joined=${joined.size}"
        )
        val token = tokenForPresenceConnect(
          reason = "force_reconnect_$reason",
          authGeneration = authGeneration
        ) ?: return
        synchronized(socketLifecycleLock) {
          if (
            forceReconnectRequestGeneration.get() != requestedGeneration ||
            !canCreateSocket(observedLifecycleGeneration) ||
            tokenStore.authSessionGeneration() != authGeneration
          ) return
          closeSocket(clearSubscriptions = false)
          // The live sets are used as they stand, so groups added or removed while the token
          // refresh suspended are reflected by the new socket.
          currentToken = token
          createSocket(token, authGeneration)
        }
      }
    } finally {
      pendingForceReconnects.decrementAndGet()
    }
  }

  private suspend fun tokenForPresenceConnect(
    reason: String,
    authGeneration: Long
  ): String? {
    // With no stored token, no socket is created.
    val tokenBeforeRefresh = tokenStore.tokenFlow.first() ?: return null
    if (!JwtUtil.shouldRefresh(tokenBeforeRefresh, skewSeconds = PRESENCE_TOKEN_REFRESH_SKEW_SECONDS)) {
      return tokenBeforeRefresh
    }
    Log.d(TAG, "[presence] token refresh before socket connect reason=$reason")
    val refreshed = withContext(Dispatchers.IO) {
      tokenRefresher.refreshAccessTokenIfNeededForRealtime(
        tokenBeforeRefresh,
        expectedGeneration = authGeneration
      )
    }
    if (!refreshed) {
      Log.w(TAG, "[presence] token refresh failed before socket connect reason=$reason")
      // On refresh failure the old token is still used; an auth connect_error then retries the
      // refresh and rebuilds the socket.
      return tokenBeforeRefresh
    }
    return tokenStore.tokenFlow.first() ?: tokenBeforeRefresh
  }

  private fun createSocket(token: String, authGeneration: Long) {
    // Captured at creation: any later lifecycle increment makes isCurrent false for every listener
    // of this instance.
    val sourceLifecycleGeneration = socketLifecycleGeneration.get()
    val options = IO.Options().apply {
      // WebSocket-only transport; no HTTP long-polling fallback.
      transports = arrayOf("websocket")
      reconnection = true
      // After 20 attempts with delays between 1 s and 5 s, reconnect_failed hands over to the
      // outer backoff.
      reconnectionAttempts = 20
      reconnectionDelay = 1_000L
      reconnectionDelayMax = 5_000L
      timeout = 20_000L
      auth = mapOf("token" to token)
      path = "/socket.io"
    }
    val s = socketFactory(apiBaseUrl, options)
    // A lifecycle change (disconnect, credential change, logout) can land before the factory
    // returns. Close the fresh instance immediately rather than leaving an auto-reconnecting
    // socket alive.
    if (!canCreateSocket(sourceLifecycleGeneration) || tokenStore.authSessionGeneration() != authGeneration) {
      s.off()
      s.disconnect()
      return
    }
    socket = s
    // The per-instance sequence keeps listeners of a replaced socket inert even when lifecycle and
    // auth generations are unchanged.
    val instance = socketInstanceSequence.incrementAndGet()
    currentSocketAuthGeneration = authGeneration
    Log.d(TAG, "[presence] create socket")

    // True while this socket instance still owns the repository's lifecycle and auth session.
    fun isCurrent(): Boolean =
      socket === s &&
        socketInstanceSequence.get() == instance &&
        canCreateSocket(sourceLifecycleGeneration) &&
        tokenStore.authSessionGeneration() == authGeneration

    // Registers a listener that only runs while this socket is still current.
    fun on(event: String, handler: (Array<Any?>) -> Unit) {
      // Handlers run under socketLifecycleLock, the same lock closeSocket runs under, so a handler
      // never interleaves with teardown or a rebuild.
      s.on(event) { args ->
        synchronized(socketLifecycleLock) {
          if (isCurrent()) handler(args)
        }
      }
    }

    on("presence_changed") { args ->
      val payload = args.firstOrNull() as? JSONObject ?: return@on
      try {
        val gid = payload.getString("groupId")
        val online = payload.getInt("onlineCount")
        val rawTotal = payload.getInt("totalCount")
        // A missing ts falls back to the local receive time.
        val ts = payload.optLong("ts", System.currentTimeMillis())
        // CAS read-merge-write — avoids losing a concurrent seedFromGroups write
        // between our read and write.
        while (true) {
          val cur = _presence.value
          val existing = cur[gid]
          // A payload with `totalCount=0` keeps the last-known positive totalCount from the
          // in-memory map.
          val effectiveTotal = if (rawTotal == 0 && existing != null && existing.totalCount > 0)
            existing.totalCount
          else rawTotal
          // Prefer the explicit `onlineUserIds` payload field; fall back to the existing in-memory
          // set when the server omits the field. Explicit empty or missing array → empty set.
          val nextOnlineIds: Set<String>? = when {
            payload.has("onlineUserIds") -> {
              val arr = payload.optJSONArray("onlineUserIds")
              // A key that is present but not an array, such as a JSON null, yields an empty set
              // rather than keeping the old ids.
              if (arr == null) emptySet()
              else buildSet {
                for (i in 0 until arr.length()) {
                  // Blank ids are dropped.
                  arr.optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
                }
              }
            }
            existing != null -> existing.onlineUserIds
            else -> null
          }
          // onlineCount from the payload always replaces the stored one.
          val next = cur + (gid to GroupPresence(gid, online, effectiveTotal, ts, nextOnlineIds))
          if (_presence.compareAndSet(cur, next)) break
          // CAS lost — loop and retry with a fresher snapshot.
        }
      } catch (e: Exception) {
        Log.w(TAG, "[presence] presence_changed parse failed", e)
      }
    }
    s.bindDirectCallEvents(isCurrent = ::isCurrent)
    on("connect") {
      resetReconnectBackoff("socket_connected")
      startHeartbeatLoop(s)
      // Re-assert any watched groups on every (re)connect — `socket.io` does not replay room
      // joins after a reconnect, so we have to emit explicitly.
      reassertSubscriptions("connect")
      // Emit the connection epoch after subscriptions have been re-asserted.
      _connectionEvents.value = connectionEpoch.incrementAndGet()
    }
    on("disconnect") {
      Log.d(TAG, "[presence] disconnected")
      stopHeartbeatLoop()
    }

    // socket.io-client's internal reconnect attempts are exhausted; schedule an outer reconnect.
    s.io().on("reconnect_failed") {
      synchronized(socketLifecycleLock) {
        if (isCurrent()) {
          scheduleReconnectAfterExhaustion()
        }
      }
    }
    on("connect_error") { args ->
      Log.d(TAG, "[presence] connect_error ${args.firstOrNull()}")
      // Handled in a coroutine because the token refresh suspends and must not run on the
      // socket.io callback thread.
      heartbeatScope.launch {
        handleConnectError(args.firstOrNull(), token, authGeneration, ::isCurrent)
      }
    }
    // session_kicked with code 1105 ends this session; notify TokenStore for the socket's
    // auth generation.
    on("session_kicked") { args ->
      val payload = args.firstOrNull() as? JSONObject
      // Only code 1105 ends the session; other session_kicked payloads are ignored.
      if (payload != null && payload.optInt("code", -1) == 1105) {
        Log.w(TAG, "[presence] session_kicked")
        tokenStore.notifyKicked(authGeneration)
      }
    }

    s.connect()
  }

  private suspend fun handleConnectError(
    error: Any?,
    requestToken: String,
    authGeneration: Long,
    isCurrent: () -> Boolean
  ) {
    // Non-auth errors are left to socket.io's own reconnect attempts.
    if (!isAuthConnectError(error)) return
    synchronized(socketLifecycleLock) {
      if (!isCurrent()) return
    }

    Log.w(TAG, "[presence] socket auth connect_error; refreshing token and rebuilding socket")
    val refreshed = withContext(Dispatchers.IO) {
      tokenRefresher.refreshAccessTokenIfNeededForRealtime(
        requestToken,
        expectedGeneration = authGeneration
      )
    }
    if (!refreshed) {
      Log.w(TAG, "[presence] socket auth refresh failed after connect_error")
      return
    }

    val refreshedToken = tokenStore.tokenFlow.first() ?: return
    synchronized(socketLifecycleLock) {
      // Ownership is checked again because the refresh suspended; the socket may have been
      // replaced or the session changed meanwhile.
      if (!isCurrent()) return
      // The token did not change and the socket already uses it; rebuilding would only loop.
      if (refreshedToken == requestToken && currentToken == refreshedToken) return
      closeSocket(clearSubscriptions = false)
      currentToken = refreshedToken
      createSocket(refreshedToken, authGeneration)
    }
  }

  private fun scheduleReconnectAfterExhaustion() {
    // No outer reconnect is scheduled while nothing is watched or joined.
    if (watchedGroups.isEmpty() && joinedGroups.isEmpty()) return
    synchronized(reconnectBackoffLock) {
      // A null delay from the backoff means no further outer reconnect is scheduled.
      val delayMs = reconnectBackoff.nextDelayOrNull() ?: return
      reconnectExhaustedJob = heartbeatScope.launch {
        scheduleReconnectAfterExhaustion(delayMs)
      }
    }
  }

  private fun resetReconnectBackoff(reason: String) {
    synchronized(reconnectBackoffLock) {
      reconnectExhaustedJob?.cancel()
      reconnectExhaustedJob = null
      reconnectBackoff.reset()
    }
    Log.d(TAG, "[presence] outer reconnect backoff reset reason=$reason")
  }

  private fun isAuthConnectError(error: Any?): Boolean {
    if (error is JSONObject) {
      if (error.optInt("code", -1) == 1104) return true
      error.optJSONObject("data")?.let { data ->
        if (data.optInt("code", -1) == 1104) return true
      }
      if (error.optInt("statusCode", -1) == 401) return true
    }
    val message = error?.toString()?.lowercase().orEmpty()
    // Substring matching means any message containing "401", "1104", "unauthorized" or "jwt"
    // counts as an auth failure.
    return "1104" in message || "401" in message || "unauthorized" in message || "jwt" in message
  }

  /**
   * Binds the direct-call socket events on the shared socket. Payloads are parsed by
   * [DirectCallSocketEventParser]; parsed events are emitted to [directCallEvents] while the
   * socket is still current. The flow has `replay = 0`, so late collectors do not see old events.
   */
  private fun Socket.bindDirectCallEvents(isCurrent: () -> Boolean) {
    for (eventName in DIRECT_CALL_EVENT_NAMES) {
      on(eventName) { argv ->
        val payload = argv.firstOrNull() as? JSONObject ?: return@on
        val parsed = DirectCallSocketEventParser.parse(eventName, payload) ?: return@on
        synchronized(socketLifecycleLock) {
          // With replay 0 and a buffer of 64, tryEmit drops the event if no collector is present
          // or the buffer is full; it never blocks the callback thread.
          if (isCurrent()) _directCallEvents.tryEmit(parsed)
        }
      }
    }
  }

  fun watchGroup(groupId: String) {
    if (groupId.isBlank()) return
    val inserted = watchedGroups.add(groupId)
    startNetworkCallbackIfNeeded()
    val s = socket
    // Only a first insert emits; with no socket yet, the connect handler sends the watch.
    if (s != null && inserted) {
      Log.d(TAG, "[presence] presence:watch groupId=$groupId connected=${s.connected()}")
      s.emit("presence:watch", JSONObject(mapOf("groupId" to groupId)))
    }
  }

  fun unwatchGroup(groupId: String) {
    if (groupId.isBlank()) return
    val removed = watchedGroups.remove(groupId)
    stopNetworkCallbackIfIdle()
    val s = socket
    if (s != null && removed) {
      s.emit("presence:unwatch", JSONObject(mapOf("groupId" to groupId)))
    }
  }

  /**
   * Joins the group's Socket.IO room via `room:join`. Tracked in [joinedGroups] so reconnects
   * automatically replay the join.
   */
  fun subscribeGroup(groupId: String) {
    if (groupId.isBlank()) return
    val inserted = joinedGroups.add(groupId)
    startNetworkCallbackIfNeeded()
    val s = socket
    if (s != null) {
      Log.d(
        TAG,
        "[presence] room:join groupId=$groupId reason=subscribe added=$inserted connected=${s.connected()}"
      )
      // A repeated subscribe does not re-emit room:join.
      if (inserted) {
        s.emit("room:join", JSONObject(mapOf("groupId" to groupId)))
      }
    }
  }

  fun unsubscribeGroup(groupId: String) {
    if (groupId.isBlank()) return
    val removed = joinedGroups.remove(groupId)
    stopNetworkCallbackIfIdle()
    val s = socket
    if (s != null) {
      Log.d(
        TAG,
        "[presence] room:leave groupId=$groupId removed=$removed connected=${s.connected()}"
      )
      if (removed) {
        s.emit("room:leave", JSONObject(mapOf("groupId" to groupId)))
      }
    }
  }

  private fun reassertSubscriptions(reason: String) {
    val s = socket ?: return
    val watched = watchedGroups.toList()
    val joined = joinedGroups.toList()
    Log.d(
      TAG,
      "[presence] connected watch=${watched.size} rejoin=${joined.size} reason=$reason"
    )
    watched.forEach { groupId ->
      Log.d(TAG, "[presence] presence:watch groupId=$groupId reason=$reason")
      s.emit("presence:watch", JSONObject(mapOf("groupId" to groupId)))
    }
    joined.forEach { groupId ->
      Log.d(TAG, "[presence] room:join groupId=$groupId reason=$reason")
      s.emit("room:join", JSONObject(mapOf("groupId" to groupId)))
    }
  }

  /**
   * Tears down the socket and clears watch/join sets, so the next [ensureConnected] call
   * rebuilds the socket from scratch.
   */
  fun disconnect() {
    // Incremented before taking the lock, so an in-flight connect that is not yet inside the lock
    // already sees the mismatch.
    socketLifecycleGeneration.incrementAndGet()
    synchronized(socketLifecycleLock) {
      // Clearing the lease makes a later resume with it return early through the identity check.
      credentialChange = null
      closeSocket(clearSubscriptions = true)
    }
  }

  private fun canCreateSocket(lifecycleGeneration: Long): Boolean =
    socketLifecycleGeneration.get() == lifecycleGeneration &&
      credentialChange == null &&
      !tokenStore.isActiveLogout()

  private fun startNetworkCallbackIfNeeded() {
    // The network callback is registered only while something is watched or joined.
    if (watchedGroups.isEmpty() && joinedGroups.isEmpty()) return
    synchronized(connectivityLock) {
      if (networkCallback != null) return
      val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
          val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return
          handleNetworkCapabilities(network, capabilities)
        }

        override fun onCapabilitiesChanged(
          network: Network,
          capabilities: NetworkCapabilities
        ) {
          handleNetworkCapabilities(network, capabilities)
        }

        override fun onLost(network: Network) {
          scheduleValidatedNetworkLoss(
            network = network,
            reason = "default_network_lost"
          )
        }
      }
      runCatching {
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Set only when registration succeeds, so a later watch or subscribe retries it.
        networkCallback = callback
        Log.d(TAG, "[presence] registered default network callback")
      }.onFailure { error ->
        Log.w(TAG, "[presence] failed to register default network callback: ${error.message}")
      }
    }
  }

  private fun stopNetworkCallbackIfIdle() {
    if (watchedGroups.isNotEmpty() || joinedGroups.isNotEmpty()) return
    synchronized(connectivityLock) {
      val callback = networkCallback ?: return
      // invalidate any in-flight scheduleValidatedNetworkLoss jobs from the prior session
      presenceNetworkGeneration.incrementAndGet()
      pendingNetworkLossJob?.cancel()
      pendingNetworkLossJob = null
      currentValidatedNetwork = null
      hasObservedValidatedNetwork = false
      runCatching {
        connectivityManager.unregisterNetworkCallback(callback)
      }
      networkCallback = null
      Log.d(TAG, "[presence] unregistered default network callback")
    }
  }

  private fun handleNetworkCapabilities(
    network: Network,
    capabilities: NetworkCapabilities
  ) {
    val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    if (!hasInternet || !validated) {
      scheduleValidatedNetworkLoss(
        network = network,
        reason = "default_network_unvalidated"
      )
      return
    }

    val previous: Network?
    val shouldRecover = synchronized(connectivityLock) {
      previous = currentValidatedNetwork
      // Any validated report for a network cancels a pending loss for it; when it is the same
      // network, nothing else happens and no recovery runs.
      presenceNetworkGeneration.incrementAndGet()
      pendingNetworkLossJob?.cancel()
      pendingNetworkLossJob = null
      if (previous == network) return
      // Recovery counts as after loss when the network was replaced, or when an earlier validated
      // network was cleared by the loss job.
      val recoveredAfterLoss = previous != null || hasObservedValidatedNetwork
      hasObservedValidatedNetwork = true
      currentValidatedNetwork = network
      recoveredAfterLoss
    }

    val reason = if (previous != null) {
      "validated_network_replaced"
    } else if (shouldRecover) {
      "validated_network_recovered"
    } else {
      "validated_network_available"
    }
    Log.d(TAG, "[presence] $reason; recovering presence socket");
    heartbeatScope.launch {
      // After a known network was lost or replaced the old transport may still look connected,
      // so force a reconnect; the first validated network takes the throttled path.
      recoverAfterNetworkAvailable(
        reason = reason,
        forceConnectedSocketReconnect = shouldRecover,
        applyThrottle = !shouldRecover
      )
    }
  }

  /**
   * Losses are debounced by networkLossDebounceMs; reports for a network other than the current
   * validated one are ignored.
   */
  private fun scheduleValidatedNetworkLoss(
    network: Network,
    reason: String
  ) {
    synchronized(connectivityLock) {
      if (currentValidatedNetwork != network) {
        Log.d(TAG, "[presence] ignored stale network loss reason=$reason")
        return
      }
      val generation = presenceNetworkGeneration.incrementAndGet()
      pendingNetworkLossJob?.cancel()
      pendingNetworkLossJob = heartbeatScope.launch {
        delay(networkLossDebounceMs)
        val stillOffline = synchronized(connectivityLock) {
          if (
            presenceNetworkGeneration.get() != generation ||
            currentValidatedNetwork != network
          ) {
            return@launch
          }
          // Clearing the current network makes the next validated network take the forced recovery
          // path.
          currentValidatedNetwork = null
          pendingNetworkLossJob = null
          true
        }
        if (stillOffline) {
          Log.d(TAG, "[presence] validated default network lost reason=$reason")
        }
      }
    }
  }

  private suspend fun recoverAfterNetworkAvailable(
    reason: String,
    forceConnectedSocketReconnect: Boolean = false,
    applyThrottle: Boolean = true
  ) {
    // With empty sets, network recovery does nothing.
    if (watchedGroups.isEmpty() && joinedGroups.isEmpty()) return
    // Network available with non-empty watch/join sets resets the outer reconnect backoff.
    resetReconnectBackoff(reason)

    if (forceConnectedSocketReconnect) {
      // Short-circuit: forceReconnect removes the potentially stale connected transport before
      // creating the replacement for the newly validated default network.
      forceReconnect(reason)
      return
    }

    val now = System.currentTimeMillis()
    val last = lastNetworkRecoveryMs.get()
    // Throttle repeated recoveries to one per NETWORK_RECOVERY_THROTTLE_MS.
    if (applyThrottle) {
      // Example: last recovery at 10_000 ms and now 11_000 ms gives 1_000 < 1_500, so this call is
      // skipped.
      if (now - last < NETWORK_RECOVERY_THROTTLE_MS) return
      // The CAS lets only one of several concurrent callers claim the slot.
      if (!lastNetworkRecoveryMs.compareAndSet(last, now)) return
    }

    val s = socket
    // A socket that is still connected only needs its subscriptions re-emitted.
    if (s != null && s.connected()) {
      reassertSubscriptions(reason)
      return
    }

    forceReconnect(reason)
  }

  private fun startHeartbeatLoop(s: Socket) {
    // Stopping first keeps at most one heartbeat loop running.
    stopHeartbeatLoop()
    heartbeatJob = heartbeatScope.launch {
      while (isActive) {
        // A replaced or disconnected socket skips the emit, but the loop keeps ticking until it is
        // cancelled.
        if (socket === s && s.connected()) {
          s.emit("heartbeat")
        }
        delay(HEARTBEAT_INTERVAL_MS)
      }
    }
  }

  private fun stopHeartbeatLoop() {
    heartbeatJob?.cancel()
    heartbeatJob = null
  }

  private fun closeSocket(clearSubscriptions: Boolean) {
    val s = socket
    // Cleared before disconnecting so isCurrent is already false for any late frame from this
    // socket.
    socket = null
    currentToken = null
    stopHeartbeatLoop()
    if (clearSubscriptions) {
      resetReconnectBackoff("clear_subscriptions")
      watchedGroups.clear()
      joinedGroups.clear()
    }
    // Called after the sets may have been cleared, so a full disconnect also unregisters the
    // network callback.
    stopNetworkCallbackIfIdle()
    if (s != null) {
      // Disconnect first, then unbind listeners. A late frame can still arrive between calls,
      // but the event guard rejects it after socket/generation ownership has moved on.
      s.disconnect()
      s.off()
    }
  }

}
