package com.quatatro.ptt.data.livekit

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.quatatro.ptt.data.audio.SpectrumAnalyser
import com.quatatro.ptt.data.memory.PttRoomMemoryJanitor
import com.quatatro.ptt.diagnostics.BackgroundPttTimeline
import com.quatatro.ptt.diagnostics.PttTimingProbe
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.Track
import java.util.IdentityHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import livekit.org.webrtc.EglBase

@Singleton
class PttLiveKitManager @Inject constructor(
    @dagger.hilt.android.qualifiers.ApplicationContext private val context: Context,
    private val roomMemoryJanitor: PttRoomMemoryJanitor,
) {
    companion object {
        private const val TAG = "PttLiveKitManager"
        private const val MIC_PUBLICATION_CONVERGENCE_TIMEOUT_MS = 400L
        private const val MIC_PUBLICATION_CONVERGENCE_POLL_MS = 20L

        @Volatile
        private var instance: PttLiveKitManager? = null

        /** 測試注入點：EGL base factory。 */
        internal var processEglBaseFactoryForTest: (() -> EglBase)? = null

        /** process-wide accessor；可能為 null。 */
        fun current(): PttLiveKitManager? = instance
    }

    enum class ConnState { IDLE, CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED, FAILED }

    private var activeRoomGeneration = 0L
    internal var activeRoomGroupId: String? = null
    internal var forceReconnectOnRecovery = false
    private var lastDefaultNetworkLostAtMs = 0L
    private var lastHandledValidatedNetwork: Network? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    internal var networkRecoveryArmed = false
    private var networkUnavailableJob: Job? = null
    var onReconnecting: (() -> Unit)? = null
    internal var room: Room? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Rooms are keyed by identity, not `equals`, so each Room object keeps its own generation.
     */
    internal val roomGenerations = IdentityHashMap<Room, Long>()
    /**
     * The debouncer calls `handleSustainedDefaultNetworkLoss` only when a loss is not followed by
     * a validated network in time.
     */
    private val networkLossDebouncer = NetworkLossDebouncer(scope) { handleSustainedDefaultNetworkLoss() }
    private val captureSpectrumAnalyser = SpectrumAnalyser()
    internal val _connectionState = MutableStateFlow(ConnState.IDLE)
    internal val _lastDisconnectReason = MutableStateFlow<String?>(null)
    internal val _connectionQuality = MutableStateFlow(ConnectionQuality.UNKNOWN)

    /**
     * 輪詢直到本地麥克風 track 已發佈且未靜音；房間在期間變動或逾時則拋出例外。
     */
    private suspend fun awaitLocalMicrophonePublishing(
        expectedRoom: Room,
        expectedGeneration: Long,
        expectedGroupId: String?,
        participant: LocalParticipant,
    ) {
        // With 400 ms and a 20 ms poll this gives 20 attempts. The loop runs 21 times, so the
        // state is checked once right away and then after each of the 20 delays.
        val deadlineAttempts = (MIC_PUBLICATION_CONVERGENCE_TIMEOUT_MS / MIC_PUBLICATION_CONVERGENCE_POLL_MS).toInt()
        repeat(deadlineAttempts + 1) { attempt ->
            if (
                room !== expectedRoom ||
                roomGenerations[expectedRoom] != expectedGeneration ||
                activeRoomGeneration != expectedGeneration ||
                activeRoomGroupId != expectedGroupId ||
                _connectionState.value != ConnState.CONNECTED ||
                networkRecoveryArmed ||
                forceReconnectOnRecovery
            ) {
                throw IllegalStateException("LiveKit room changed while microphone publication was converging")
            }
            val publication = participant.getTrackPublication(Track.Source.MICROPHONE)
            if (
                participant.isMicrophoneEnabled() &&
                publication?.track != null &&
                !publication.muted
            ) {
                return
            }
            // The last attempt throws instead of sleeping, so the total wait stays near the
            // timeout.
            if (attempt == deadlineAttempts) {
                throw IllegalStateException("LiveKit microphone track was not published within ${MIC_PUBLICATION_CONVERGENCE_TIMEOUT_MS}ms")
            }
            delay(MIC_PUBLICATION_CONVERGENCE_POLL_MS)
        }
    }

    /** 關閉麥克風；失敗時撤回待忽略的 disconnect 並重新拋出。 */
    suspend fun muteMic() {
        val room = room ?: return
        try {
            PttTimingProbe.mark("livekit_mute_start")
            // This is armed before the mic is disabled, so a disconnect that disabling triggers
            // can be ignored.
            armMuteDisconnectIgnore()
            room.localParticipant.setMicrophoneEnabled(false)
            captureSpectrumAnalyser.setActive(false)
            roomMemoryJanitor.nudgeSoon()
            PttTimingProbe.mark("livekit_mute_done", "ok" to true)
            Log.d(TAG, "[muteMic] setMicrophoneEnabled(false) + pending disconnect ignore (B-055, AudioSwitch deactive 不可避免)")
        } catch (e: Throwable) {
            // On failure the pending ignore is withdrawn, so a later real disconnect is not
            // swallowed.
            consumeMuteDisconnectIgnore()
            captureSpectrumAnalyser.setActive(false)
            PttTimingProbe.mark("livekit_mute_done", "ok" to false, "error" to e.javaClass.simpleName)
            Log.w(TAG, "[muteMic] failed: ${e.message}")
            throw e
        }
    }

    suspend fun connectAsSpeaker(token: String, groupId: String, surfaceConnecting: Boolean = true) {
        // The group is set both before and after connecting, so it is `groupId` when the call
        // returns, whatever the listener connect did with it.
        activeRoomGroupId = groupId
        connectAsListener(token, surfaceConnecting = surfaceConnecting, preserveActiveGroupId = true)
        activeRoomGroupId = groupId
        captureSpectrumAnalyser.setActive(false)
        Log.d(TAG, "[connectAsSpeaker] ready groupId=$groupId (speaker token, mic lazy until PTT press)")
    }

    fun registerNetworkCallback() {
        // Registration is idempotent: a second call keeps the existing callback.
        if (networkCallback != null) return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handleNetworkCapabilities(network, cm.getNetworkCapabilities(network), "available")
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                handleNetworkCapabilities(network, networkCapabilities, "capabilities_changed")
            }

            override fun onLost(network: Network) {
                markDefaultNetworkLost(network, "lost")
            }
        }
        cm.registerDefaultNetworkCallback(callback)
        networkCallback = callback
    }

    fun unregisterNetworkCallback() {
        // Clearing the last validated network means that, after re-registering, the first
        // validated network is handled again rather than skipped as a duplicate.
        networkLossDebouncer.cancel()
        lastHandledValidatedNetwork = null
        val cb = networkCallback ?: return
        // A failing unregister is ignored, and the field is still cleared.
        runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(cb)
        }
        networkCallback = null
    }

    /** 收到 validated default network 後才進行復原。 */
    internal fun handleNetworkCapabilities(network: Network, capabilities: NetworkCapabilities?, source: String) {
        if (capabilities == null || !DefaultNetworkPolicy.isUsable(
                hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                hasValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            )
        ) {
            Log.d(TAG, "[NetSwitch] network not validated source=$source netId=${network.networkHandle}")
            // A previously validated network that loses validation is handled as a loss of the
            // default network.
            if (lastHandledValidatedNetwork == network) {
                markDefaultNetworkLost(network, "validation_lost")
            }
            return
        }
        // `onAvailable` and `onCapabilitiesChanged` can both report the same network, but recovery
        // runs once per network.
        if (lastHandledValidatedNetwork == network) return

        lastHandledValidatedNetwork = network
        networkLossDebouncer.onValidatedNetworkAvailable()
        // The outage is measured from the first recorded loss. For example, lost at 1,000 ms and
        // validated at 71,000 ms gives 70,000 ms, which forces a fresh room.
        val outageMs = if (lastDefaultNetworkLostAtMs > 0L) {
            System.currentTimeMillis() - lastDefaultNetworkLostAtMs
        } else {
            0L
        }
        // Reset so the next loss starts a new outage timer.
        lastDefaultNetworkLostAtMs = 0L
        BackgroundPttTimeline.record(
            context,
            "network_available",
            "outageMs" to outageMs,
            "room" to (room != null),
            "state" to _connectionState.value,
        )
        Log.d(TAG, "[NetSwitch] validated network available netId=${network.networkHandle}, outageMs=$outageMs")
        networkUnavailableJob?.cancel()
        // If recovery already gave up and ended DISCONNECTED, one watchdog is re-armed, and the
        // outage paths below are skipped.
        if (_connectionState.value == ConnState.DISCONNECTED && !networkRecoveryArmed && hasRecoveryToken()) {
            BackgroundPttTimeline.record(
                context,
                "network_recovery_rearmed",
                "reason" to "network_available_disconnected",
            )
            Log.w(TAG, "[NetSwitch] network available after recovery exhaustion; re-arming one watchdog")
            armForegroundRecovery("network_available_disconnected")
            return
        }
        // 斷網超過一分鐘：強制建立新的 LiveKit room
        if (outageMs >= 60_000L) {
            scope.launch {
                // The room is re-checked inside the coroutine because it may have been released
                // after launch.
                if (room == null) return@launch
                networkRecoveryArmed = true
                forceReconnectOnRecovery = true
                updatePttReadyState()
                _connectionQuality.value = ConnectionQuality.LOST
                // The previous state is read before it is overwritten, so `onReconnecting` fires
                // only on a transition into RECONNECTING.
                val wasReconnecting = _connectionState.value == ConnState.RECONNECTING
                _connectionState.value = ConnState.RECONNECTING
                _lastDisconnectReason.value = "long_network_outage_${outageMs}ms"
                Log.w(TAG, "[NetSwitch] long outage recovered; forcing fresh LiveKit room outageMs=$outageMs")
                if (!wasReconnecting) {
                    onReconnecting?.invoke()
                }
                releaseCurrentAudioRoute()
                scheduleNetworkRecovery(delayMs = 0L)
            }
            return
        }
        probeConnectedRoomAfterNetworkAvailable("network_available")
        scheduleNetworkRecovery()
    }

    internal fun markDefaultNetworkLost(network: Network, reason: String) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork
        // A loss for a network that is no longer the default is ignored while another usable
        // network is active.
        if (activeNetwork != null && activeNetwork != network) {
            val activeCaps = cm.getNetworkCapabilities(activeNetwork)
            val activeUsable = activeCaps != null && DefaultNetworkPolicy.isUsable(
                hasInternet = activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                hasValidated = activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            )
            if (activeUsable) {
                Log.d(
                    TAG,
                    "[NetSwitch] ignore stale network loss netId=${network.networkHandle}, activeNetId=${activeNetwork.networkHandle}, reason=$reason",
                )
                return
            }
        }
        if (lastHandledValidatedNetwork == network) {
            lastHandledValidatedNetwork = null
        }
        BackgroundPttTimeline.record(
            context,
            "network_lost",
            "reason" to reason,
            "room" to (room != null),
            "state" to _connectionState.value,
        )
        Log.w(TAG, "[NetSwitch] default network unavailable netId=${network.networkHandle}, reason=$reason, debouncing recovery")
        // Only the first loss is timestamped, so repeated losses keep the outage start at its
        // earliest point.
        if (lastDefaultNetworkLostAtMs == 0L) {
            lastDefaultNetworkLostAtMs = System.currentTimeMillis()
        }
        networkLossDebouncer.onLost()
    }

    internal fun handleSustainedDefaultNetworkLoss() {
        // Without a room there is nothing to recover, so no flags or prompts are set.
        if (room == null) return
        networkRecoveryArmed = true
        forceReconnectOnRecovery = true
        updatePttReadyState()
        scheduleNetworkUnavailablePrompt()
        scheduleNetworkRecovery()
    }

}
