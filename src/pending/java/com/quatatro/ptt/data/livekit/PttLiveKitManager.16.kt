package com.quatatro.ptt.data.livekit

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.quatatro.ptt.data.audio.SpectrumAnalyser
import com.quatatro.ptt.service.PttService
import dagger.hilt.android.qualifiers.ApplicationContext
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import livekit.org.webrtc.EglBase

@Singleton
class PttLiveKitManager @Inject constructor(
    @ApplicationContext private val context: Context
) {

    enum class ConnState { IDLE, CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED, FAILED }

    private enum class RoomHealthProbeOutcome { HEALTHY, UNHEALTHY, STALE }

    companion object {
        private const val TAG = "PttLiveKitManager"

        /**
         * Volatile so current() sees the latest instance from any thread.
         */
        @Volatile private var instance: PttLiveKitManager? = null

        // Test hook that supplies the process EglBase instead of the default creation.
        internal var processEglBaseFactoryForTest: (() -> EglBase)? = null

        fun current(): PttLiveKitManager? = instance
    }

    private var room: Room? = null
    private var fgsStarted: Boolean = false
    private var lastFgToggleMs = 0L
    private var eventsCollectorJob: Job? = null
    private var drivingListenGuardEnabled = false

    private lateinit var scope: CoroutineScope

    private lateinit var _currentRemoteLevel: MutableStateFlow<Float>
    private var lastRemoteLevelEmittedAtMs: Long? = null
    private lateinit var _remoteBusy: MutableStateFlow<Boolean>
    private lateinit var _currentLocalLevel: MutableStateFlow<Float>

    /** Remote participant count observed from speaker updates. */
    private lateinit var _remoteParticipantCount: MutableStateFlow<Int>

    /** Reason for the last disconnect or failure. */
    private lateinit var _lastDisconnectReason: MutableStateFlow<String?>

    private lateinit var renderSpectrumAnalyser: SpectrumAnalyser
    private var roomWakeLock: PowerManager.WakeLock? = null
    private var roomWifiLock: WifiManager.WifiLock? = null
    private var roomKeepAliveReassertJob: Job? = null
    private var roomKeepAliveStarted = false

    // Callback for active speaker changes
    private var onActiveSpeakersChanged: ((List<String>) -> Unit)? = null

    private lateinit var prevSpeakers: MutableSet<Participant>

    private fun handleActiveSpeakersChanged(speakers: List<Participant>, remoteRoomCount: Int) {
        val remoteSpeakers = speakers.filterIsInstance<RemoteParticipant>()
        // Picks the loudest remote that is speaking or above 0.1 level. With no such remote, the
        // level goes to 0 and busy goes to false.
        val activeSpeaker = remoteSpeakers
            .filter { it.isSpeaking || it.audioLevel > 0.1f }
            .maxByOrNull { it.audioLevel }
        renderSpectrumAnalyser.setActive(activeSpeaker != null)
        // Only emit the remote level when the monitor decides the change is worth publishing.
        val normalizedRemoteLevel = RemoteAudioLevelMonitor.normalize(activeSpeaker?.audioLevel ?: 0f)
        val nowMs = SystemClock.elapsedRealtime()
        if (RemoteAudioLevelMonitor.shouldEmit(
                currentState = _currentRemoteLevel.value,
                normalizedLevel = normalizedRemoteLevel,
                lastEmittedAtMs = lastRemoteLevelEmittedAtMs,
                nowMs = nowMs,
            )
        ) {
            _currentRemoteLevel.value = normalizedRemoteLevel
            // The timestamp moves only when a level is published, so the monitor compares against
            // the last value emitted, not the last one seen. Null means nothing has been emitted
            // yet.
            lastRemoteLevelEmittedAtMs = nowMs
        }
        _remoteBusy.value = activeSpeaker != null
        if (activeSpeaker != null) {
            // The audio route is reapplied and guarded on every update that has an active remote
            // speaker.
            applyPreferredAudioRoute("active_speaker")
            installPreferredAudioRouteGuard()
        }

        // Update local participant waveform
        val localSpeaking = speakers.filterIsInstance<LocalParticipant>().firstOrNull { it.isSpeaking }
        // Falls back to 0 when no local participant is speaking, so the local waveform drops to
        // silence.
        _currentLocalLevel.value = localSpeaking?.audioLevel ?: 0f

        // Notify listeners
        onActiveSpeakersChanged?.invoke(remoteSpeakers.map(::participantIdentityValue))

        val currentRemotes = remoteSpeakers.toSet()
        val remoteCount = observedRemoteParticipantCount(remoteRoomCount, speakers)
        // Written only on change, so collectors are not woken for the same count.
        if (remoteCount != _remoteParticipantCount.value) _remoteParticipantCount.value = remoteCount
        Log.d("PttLiveKitManager", "[VAD] speakers=${speakers.size} currentRemotes=${currentRemotes.size} prevSpeakers=${prevSpeakers.size}")
        // prevSpeakers is replaced with this update's remote speakers, after logging the old size.
        prevSpeakers.clear()
        prevSpeakers.addAll(currentRemotes)
    }

    private fun observeEvents(r: Room, generation: Long) {
        // Cancels the previous collector so events from an earlier room or generation are never
        // handled twice.
        eventsCollectorJob?.cancel()
        val manager = this
        eventsCollectorJob = scope.launch {
            observeEventsLoop(r, manager, generation)
        }
    }

    /**
     * FGS start/stop helpers.
     */
    private fun startFgService(force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (fgsStarted && !force) return
        // This window only logs and never blocks the start, so keep-alive reasserts are not
        // dropped.
        if (now - lastFgToggleMs < 1500) {
            Log.d(TAG, "[FGS] recent stop/start window (${now - lastFgToggleMs}ms < 1500ms), starting anyway for room keepalive")
        }
        lastFgToggleMs = now
        val svcIntent: Intent = android.content.Intent(context, PttService::class.java).apply {
            // A forced restart re-sends this intent, which is how a drive-mode listening change
            // reaches the running service.
            putExtra("com.quatatro.ptt.extra.DRIVE_MODE_LISTENING", drivingListenGuardEnabled)
        }
        // startForegroundService can throw. On failure fgsStarted stays false, so the next refresh
        // retries with force, and the reason is kept for the disconnect report.
        val started = runCatching { ContextCompat.startForegroundService(context, svcIntent) }
        if (started.isSuccess) {
            fgsStarted = true
            Log.d(TAG, "[FGS] startForegroundService invoked force=$force")
            Log.d(TAG, "[DrivingListenGuard] foreground service updated enabled=${drivingListenGuardEnabled}")
        } else {
            started.exceptionOrNull()?.let {
                _lastDisconnectReason.value = "fgs_start_failed:${it.message}"
                Log.e(TAG, "[FGS] startForegroundService failed force=$force: ${it.message}", it)
            }
        }
    }

    private fun refreshForegroundServiceNotification(reason: String) {
        val now = System.currentTimeMillis()
        if (!fgsStarted) {
            Log.d(TAG, "[FGS] refresh starting missing service reason=$reason")
            startFgService(force = true)
            return
        }
        val elapsedMs = now - lastFgToggleMs
        // Skips a refresh less than 60 s after the last start. With the 15 s reassert loop, the
        // forced restart lands about every fourth tick, because each forced start resets
        // lastFgToggleMs.
        if (elapsedMs < 60_000L) {
            Log.d(TAG, "[FGS] refresh skipped reason=$reason elapsedMs=$elapsedMs")
            return
        }
        Log.d(TAG, "[FGS] refresh forcing stale service reason=$reason elapsedMs=$elapsedMs")
        startFgService(force = true)
    }

    private fun stopFgService() {
        if (!fgsStarted) return
        val svcIntent = android.content.Intent(context, PttService::class.java)
        context.stopService(svcIntent)
        fgsStarted = false
        Log.d(TAG, "[FGS] stopService invoked (room exit/disconnect)")
    }

    /** Screen-off responsiveness guard: keeps remote receive schedulable while LiveKit owns the room. */
    private fun startRoomKeepAlive() {
        // These three steps run on every call, even when keep-alive is already on, so a repeat
        // call reasserts the service, locks and loop.
        refreshForegroundServiceNotification("room_keepalive")
        acquireRoomWakeLocks()
        startRoomKeepAliveReassertLoop()
        if (roomKeepAliveStarted) {
            Log.d(TAG, "[RoomKeepAlive] reasserted for screen-off receive")
            return
        }
        roomKeepAliveStarted = true
        Log.d(TAG, "[RoomKeepAlive] started for screen-off receive")
    }

    // Every 15 s, refreshes the foreground service and locks while the room keep-alive is on.
    private fun startRoomKeepAliveReassertLoop() {
        // Keeps only one reassert loop alive at a time.
        if (roomKeepAliveReassertJob?.isActive == true) return
        roomKeepAliveReassertJob = scope.launch {
            while (isActive) {
                delay(15_000L)
                // Ends the loop once keep-alive is stopped or the room is gone, so it cannot
                // restart the service after exit.
                if (!roomKeepAliveStarted || room == null) return@launch
                refreshForegroundServiceNotification("room_keepalive_reassert")
                acquireRoomWakeLocks()
                Log.d(TAG, "[RoomKeepAlive] independent reassert for screen-off receive")
            }
        }
    }

    private fun stopRoomKeepAliveReassertLoop() {
        roomKeepAliveReassertJob?.cancel()
        roomKeepAliveReassertJob = null
    }

    private fun stopRoomKeepAlive() {
        stopRoomKeepAliveReassertLoop()
        // Stops the service even when keep-alive never started, because
        // refreshForegroundServiceNotification may have started it on its own.
        if (!roomKeepAliveStarted) { stopFgService(); return }
        releaseRoomWakeLocks()
        stopFgService()
        roomKeepAliveStarted = false
        Log.d(TAG, "[RoomKeepAlive] stopped")
    }

    private fun acquireRoomWakeLocks() {
        runCatching {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return@runCatching
            val wl = roomWakeLock
            // Not reference-counted, so calling acquire(45_000L) again on the held lock re-arms
            // its timeout instead of stacking holds. The 15 s reassert loop renews it well before
            // the 45 s expiry, and if the loop stops, the lock lapses on its own within 45 s.
            if (wl != null && wl.isHeld) {
                wl.acquire(45_000L)
                Log.d(TAG, "[RoomKeepAlive] partial wakelock refreshed")
            } else {
                roomWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QuataTroPTT:room").apply {
                    setReferenceCounted(false)
                    acquire(45_000L)
                }
                Log.d(TAG, "[RoomKeepAlive] partial wakelock acquired")
            }
        }.onFailure {
            Log.w(TAG, "[RoomKeepAlive] partial wakelock acquire failed: ${it.message}")
        }

        runCatching {
            val wm = (context.applicationContext ?: context)
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return@runCatching
            val lock = roomWifiLock
            // The Wi-Fi lock has no timeout, so it stays held until releaseRoomWakeLocks runs. It
            // is created only when none is held, so repeated calls never make a second lock.
            if (lock == null || !lock.isHeld) {
                roomWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "QuataTroPTT:roomWifi").apply {
                    setReferenceCounted(false)
                    acquire()
                }
                Log.d(TAG, "[RoomKeepAlive] wifi lock acquired")
            }
        }.onFailure {
            Log.w(TAG, "[RoomKeepAlive] wifi lock acquire failed: ${it.message}")
        }
    }

    private fun releaseRoomWakeLocks() {
        runCatching {
            roomWakeLock?.let { if (it.isHeld) it.release() }
            roomWakeLock = null
            Log.d(TAG, "[RoomKeepAlive] partial wakelock released")
        }.onFailure {
            Log.w(TAG, "[RoomKeepAlive] partial wakelock release failed: ${it.message}")
        }
        runCatching {
            roomWifiLock?.let { if (it.isHeld) it.release() }
            roomWifiLock = null
            Log.d(TAG, "[RoomKeepAlive] wifi lock released")
        }.onFailure {
            Log.w(TAG, "[RoomKeepAlive] wifi lock release failed: ${it.message}")
        }
    }

}
