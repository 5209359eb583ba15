package com.quatatro.ptt.data.livekit

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log
import com.quatatro.ptt.diagnostics.BackgroundPttTimeline
import dagger.hilt.android.qualifiers.ApplicationContext
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class PttLiveKitManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val scope: CoroutineScope,
) {
    companion object {
        private const val TAG = "PttLiveKitManager"
        private const val CONNECTED_ROOM_HEALTH_PROBE_MIN_INTERVAL_MS = 10_000L
        private const val CONNECTED_ROOM_HEALTH_PROBE_FAILURE_THRESHOLD = 2
        private const val DUPLICATE_IDENTITY_BACKOFF_MS = 25_000L

    }

    enum class ConnState { IDLE, CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED, FAILED }

    private val _connectionState = MutableStateFlow(ConnState.IDLE)
    private val _lastDisconnectReason = MutableStateFlow<String?>(null)
    private val _connectionQuality = MutableStateFlow(ConnectionQuality.UNKNOWN)
    private val _currentRttMs = MutableStateFlow(0L)

    private var room: Room? = null
    private var rttPollerJob: Job? = null
    private val rttPollGeneration = AtomicLong(0L)

    var onReconnecting: (() -> Unit)? = null

    /** Set while a network recovery is pending. */
    private var networkRecoveryArmed: Boolean = false
    private var networkRecoveryJob: Job? = null
    private var foregroundRecoveryTokenProvider: (suspend () -> String?)? = null
    private var forceReconnectOnRecovery: Boolean = false
    private var connectedRoomHealthProbeJob: Job? = null
    private var connectedRoomHealthProbeFailures = 0
    private var lastConnectedRoomHealthProbeMs = 0L
    private var lastLiveKitReconnectEventMs = 0L
    /** Latest connect token. */
    private var lastConnectToken: String? = null
    private var duplicateIdentityBackoffUntilMs = 0L
    /** While set, the PTT recovery paths are skipped. */
    private var directCallVoiceIsolation: Boolean = false

    /**
     * Returns true when foreground recovery should wait for LiveKit's own reconnect, and arms a
     * delayed recovery in its place; false means the caller recovers now.
     */
    private fun shouldDeferForegroundRecoveryForLiveKitReconnect(nowMs: Long): Boolean {
        if (directCallVoiceIsolation) return false
        if (isDuplicateIdentityBackoffActive()) return false
        val livekitRoom = room
        if (livekitRoom == null || forceReconnectOnRecovery) return false

        // A reconnect event within the last 8s counts as in progress even if the state has already
        // left RECONNECTING.
        val recentReconnect = nowMs - lastLiveKitReconnectEventMs < 8_000L
        if (_connectionState.value != ConnState.RECONNECTING && !recentReconnect) return false

        // LiveKit is already reconnecting: wait for it instead of starting a
        // competing token recovery right away.
        networkRecoveryArmed = true
        updatePttReadyState()
        _lastDisconnectReason.value = "foreground_waiting_for_livekit_reconnect"
        scheduleNetworkRecovery(delayMs = 8_000L)
        return true
    }

    private fun armForegroundRecovery(reason: String) {
        if (directCallVoiceIsolation) {
            Log.d(TAG, "[DirectCallIsolation] skip source channel foreground recovery reason=$reason")
            return
        }
        // The backoff only suppresses recovery while the default network is usable; with no
        // network, recovery still proceeds.
        if (isDuplicateIdentityBackoffActive() && isDefaultNetworkAvailable()) {
            Log.d(TAG, "[DuplicateIdentityBackoff] suppress foreground recovery reason=$reason")
            return
        }
        if (!hasRecoveryToken()) return

        networkRecoveryArmed = true
        updatePttReadyState()
        _lastDisconnectReason.value = reason
        scheduleNetworkRecovery(delayMs = 0L)
    }

    /**
     * A case-insensitive DUPLICATE_IDENTITY waits 25s before recovering; any other reason,
     * including null, recovers at once.
     */
    internal fun recoveryDelayForDisconnectReason(reason: String?): Long =
        if (reason.equals("DUPLICATE_IDENTITY", ignoreCase = true)) {
            DUPLICATE_IDENTITY_BACKOFF_MS
        } else {
            0L
        }

    internal fun armDuplicateIdentityBackoff() {
        // Uses elapsedRealtime so the backoff window is unaffected by wall-clock changes.
        duplicateIdentityBackoffUntilMs =
            SystemClock.elapsedRealtime() + DUPLICATE_IDENTITY_BACKOFF_MS
    }

    internal fun isDuplicateIdentityBackoffActive(): Boolean =
        SystemClock.elapsedRealtime() < duplicateIdentityBackoffUntilMs

    /** A recovery is surfaced when the unavailable prompt is showing or the room isn't connected. */
    private fun shouldSurfaceNetworkRecovery(): Boolean =
        networkUnavailablePrompted || _connectionState.value != ConnState.CONNECTED

    /** Resets the recovery bookkeeping and any pending network-unavailable prompt. */
    private fun clearNetworkRecovery(cancelRecoveryJob: Boolean = true) {
        networkRecoveryArmed = false
        forceReconnectOnRecovery = false
        connectedRoomHealthProbeFailures = 0
        // Clearing recovery also ends any duplicate-identity backoff, so the next failure is
        // handled without waiting.
        duplicateIdentityBackoffUntilMs = 0L
        // With false, the job keeps running but this manager no longer holds a reference to it.
        if (cancelRecoveryJob) {
            networkRecoveryJob?.cancel()
        }
        networkRecoveryJob = null
        clearNetworkUnavailablePrompt()
        updatePttReadyState()
    }

    private fun maybeProbeConnectedRoomFromKeepAlive(nowMs: Long) {
        if (_connectionState.value != ConnState.CONNECTED) return
        if (room == null) return
        // At most one keep-alive probe per 10s; the timestamp is stamped before the probe, so a
        // failing probe does not cause immediate retries.
        if (nowMs - lastConnectedRoomHealthProbeMs < CONNECTED_ROOM_HEALTH_PROBE_MIN_INTERVAL_MS) return
        lastConnectedRoomHealthProbeMs = nowMs
        probeConnectedRoomLiveness("data_channel_keepalive_periodic")
    }

    private fun probeConnectedRoomLiveness(reason: String) {
        // Only one probe runs at a time; later requests are dropped while one is active.
        if (connectedRoomHealthProbeJob?.isActive == true) return
        connectedRoomHealthProbeJob = scope.launch {
            // The probe is tied to the room captured here; results are ignored if the room changes
            // meanwhile.
            val target = captureRoomProbeTarget() ?: return@launch
            foregroundRecoveryTokenProvider?.let { provider ->
                val freshToken = withTimeoutOrNull(6_000L) { provider() }.takeIf { !it.isNullOrBlank() }
                if (freshToken == null) {
                    // A token failure for a room that has since been replaced is not counted
                    // against the current room.
                    if (!isCurrentRoomProbeTarget(target)) {
                        Log.d(TAG, "[ConnectedHealthProbe] ignore stale token failure reason=$reason")
                        return@launch
                    }
                    if (directCallVoiceIsolation) {
                        Log.d(TAG, "[DirectCallIsolation] skip connected-room token probe failure reason=$reason")
                        return@launch
                    }
                    recordConnectedRoomHealthProbeFailure("${reason}_token_probe_failed")
                    return@launch
                }
                // A successful probe also refreshes the token kept for the next connect.
                lastConnectToken = freshToken
            }

            if (!isCurrentRoomProbeTarget(target)) {
                Log.d(TAG, "[ConnectedHealthProbe] ignore stale token/probe target reason=$reason")
                return@launch
            }
            val healthy = ReliableProbePolicy.succeedsWithin(2, 500L) {
                publishConnectedRoomProbe(target, reason)
            }
            // Checked again because the room may have been replaced while the data probe was
            // suspended.
            if (!isCurrentRoomProbeTarget(target)) return@launch
            if (healthy) {
                recordConnectedRoomHealthProbeSuccess(reason)
            } else {
                recordConnectedRoomHealthProbeFailure("${reason}_data_probe_failed")
            }
        }
    }

    private fun recordConnectedRoomHealthProbeSuccess(reason: String) {
        BackgroundPttTimeline.record(
            context,
            "room_health_probe_success",
            "reason" to reason,
            "failures" to connectedRoomHealthProbeFailures,
        )
        // A success resets the counter, so only consecutive failures reach the threshold.
        if (connectedRoomHealthProbeFailures > 0) {
            Log.d(
                TAG,
                "[ConnectedHealthProbe] recovered reason=$reason failures=$connectedRoomHealthProbeFailures",
            )
        }
        connectedRoomHealthProbeFailures = 0
    }

    private fun recordConnectedRoomHealthProbeFailure(reason: String) {
        if (directCallVoiceIsolation) {
            Log.d(TAG, "[DirectCallIsolation] suppress connected-room health failure reason=$reason")
            return
        }
        if (isDuplicateIdentityBackoffActive() && isDefaultNetworkAvailable()) {
            Log.d(TAG, "[DuplicateIdentityBackoff] suppress connected-room health failure reason=$reason")
            return
        }
        connectedRoomHealthProbeFailures += 1
        BackgroundPttTimeline.record(
            context,
            "room_health_probe_failure",
            "reason" to reason,
            "failures" to connectedRoomHealthProbeFailures,
            "state" to _connectionState.value,
        )
        Log.w(
            TAG,
            "[ConnectedHealthProbe] failure " +
                "$connectedRoomHealthProbeFailures/$CONNECTED_ROOM_HEALTH_PROBE_FAILURE_THRESHOLD reason=$reason",
        )
        // With a threshold of 2, the first failure only logs; the second resets the count and
        // forces recovery.
        if (connectedRoomHealthProbeFailures < CONNECTED_ROOM_HEALTH_PROBE_FAILURE_THRESHOLD) return
        connectedRoomHealthProbeFailures = 0
        armForcedNetworkRecovery(reason)
    }

    private fun armForcedNetworkRecovery(reason: String) {
        if (room == null) return
        if (isDuplicateIdentityBackoffActive() && isDefaultNetworkAvailable()) {
            Log.d(TAG, "[DuplicateIdentityBackoff] suppress forced network recovery reason=$reason")
            return
        }
        // A room that is still CONNECTED with no unavailable prompt recovers without showing
        // RECONNECTING.
        recoverActiveRoom(reason = reason, surfaceReconnect = shouldSurfaceNetworkRecovery())
    }

    fun recoverActiveRoom(reason: String, surfaceReconnect: Boolean = true) {
        networkRecoveryArmed = true
        forceReconnectOnRecovery = true
        _lastDisconnectReason.value = reason
        updatePttReadyState()
        if (surfaceReconnect) {
            _connectionQuality.value = ConnectionQuality.LOST
            _connectionState.value = ConnState.RECONNECTING
            // Called again because the state changed after the first update.
            updatePttReadyState()
        }
        Log.w(TAG, "[NetSwitch] forced reconnect armed reason=$reason surface=$surfaceReconnect")
        if (surfaceReconnect) {
            onReconnecting?.invoke()
        }
        // The audio route is released before recovery is scheduled, so the old room's route is not
        // kept across the reconnect.
        releaseCurrentAudioRoute()
        scheduleNetworkRecovery(delayMs = 0L)
    }

    /**
     * Debounce job and flag for the network-unavailable prompt: after 5s without a usable
     * default network, a live room is surfaced as reconnecting.
     */
    private var networkUnavailableJob: Job? = null
    private var networkUnavailablePrompted = false

    private fun scheduleNetworkUnavailablePrompt() {
        // Each call restarts the 5s debounce, so brief network switches never surface a prompt.
        networkUnavailableJob?.cancel()
        networkUnavailableJob = scope.launch {

            delay(5_000L)
            // The prompt is skipped if the room is gone or the network came back during the
            // debounce.
            if (room == null || isDefaultNetworkAvailable()) return@launch
            // A FAILED state is left as is and is not downgraded to RECONNECTING.
            if (_connectionState.value == ConnState.FAILED) return@launch
            // Surface a clearable reconnecting state rather than FAILED.
            networkUnavailablePrompted = true
            _connectionQuality.value = ConnectionQuality.LOST
            _lastDisconnectReason.value = "network_unavailable"
            _connectionState.value = ConnState.RECONNECTING
            Log.w(TAG, "[NetSwitch] default network unavailable after debounce; surfacing reconnecting state")
            onReconnecting?.invoke()
        }
    }

    private fun clearNetworkUnavailablePrompt() {
        networkUnavailableJob?.cancel()
        networkUnavailableJob = null
        networkUnavailablePrompted = false
    }

    private fun isDefaultNetworkAvailable(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network or missing capabilities counts as unavailable.
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return DefaultNetworkPolicy.isUsable(
            hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
        )
    }

    private fun startRttPoller(currentRoom: Room) {
        stopRttPoller()
        // Callbacks from an older poller are dropped: the generation, the room identity and
        // CONNECTED must all still match.
        val generation = rttPollGeneration.get()
        rttPollerJob = scope.launch {
            // The loop ends on its own once a different room replaces this one.
            while (isActive && room === currentRoom) {
                currentRoom.getSubscriberRTCStats { report ->
                    if (generation == rttPollGeneration.get() && room === currentRoom && _connectionState.value == ConnState.CONNECTED) {
                        _currentRttMs.value = RtcRoundTripTimeParser.extractMilliseconds(report)
                    }
                }
                // Subscriber RTT is polled every 5s.
                delay(5_000)
            }
        }
    }

}
