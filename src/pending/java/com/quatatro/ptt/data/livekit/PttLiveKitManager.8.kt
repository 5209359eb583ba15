package com.quatatro.ptt.data.livekit

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.quatatro.ptt.diagnostics.BackgroundPttTimeline
import dagger.hilt.android.qualifiers.ApplicationContext
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Singleton
class PttLiveKitManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val scope: CoroutineScope,
) {
    companion object {
        private const val TAG = "PttLiveKitManager"
    }

    enum class ConnState { IDLE, CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED, FAILED }

    private var room: Room? = null
    private var fgsStarted = false

    private var drivingListenGuardEnabled = false

    @Volatile private var audioRouteLeaseActive = false
    @Volatile internal var localPttRouteLeaseActive = false

    internal var lastConnectToken: String? = null

    private var activeRoomGroupId: String? = null
    private var directCallVoiceIsolation = false
    private var forceReconnectOnRecovery = false
    private var foregroundProbeJob: Job? = null
    private var foregroundRecoveryTokenProvider: (suspend () -> String?)? = null
    private var lastAppBackgroundedAtMs = 0L
    private var networkRecoveryArmed = false
    private var networkRecoveryAttemptInFlight = false
    private var networkRecoveryJob: Job? = null
    private var networkRecoveryReconnectInFlight = false
    private var remoteAudioMuted = false
    private var serviceRestoreJob: Job? = null
    private val foregroundProbeGeneration = AtomicLong()
    private val _rawRemoteSpeaker = MutableStateFlow<String?>(null)
    private val _currentRemoteLevel = MutableStateFlow(0f)
    private val _remoteBusy = MutableStateFlow(false)
    private val _currentLocalLevel = MutableStateFlow(0f)
    private val _connectionState = MutableStateFlow(ConnState.IDLE)
    private val _pttReadyForActiveRoom = MutableStateFlow(false)
    private val _lastDisconnectReason = MutableStateFlow<String?>(null)

    fun onAppForegrounded() {
        val now = System.currentTimeMillis()
        val hadRoom = room != null
        val hasToken = hasRecoveryToken()
        // The route is restored only when there is a room or a way to rejoin one.
        val restoreAudioRoute = (hadRoom || hasToken) && shouldRestoreAudioRouteOnForeground()
        BackgroundPttTimeline.record(
            context,
            "manager_app_foreground",
            "state" to _connectionState.value,
            "room" to hadRoom,
            "token" to hasToken,
            "directCallIsolation" to directCallVoiceIsolation,
            "restoreAudioRoute" to restoreAudioRoute,
            "routeLease" to audioRouteLeaseActive,
            "remoteSpeakerActive" to !_rawRemoteSpeaker.value.isNullOrBlank(),
            "remoteBusy" to _remoteBusy.value,
            "remoteLevel" to _currentRemoteLevel.value,
            "localLevel" to _currentLocalLevel.value,
            "localPtt" to localPttRouteLeaseActive,
        )
        Log.d(TAG, "[AppForeground] state=${_connectionState.value} room=$hadRoom token=$hasToken restoreAudioRoute=$restoreAudioRoute ${audioRouteDiagnostics()}")
        if (restoreAudioRoute) {
            scheduleAudioRouteRestore("app_foreground")
        }

        // hasRecoveryToken is false during direct-call isolation, so keep-alives and
        // source-channel recovery are skipped then. The audio route may still be restored above.
        if (!hasToken) return

        startRoomKeepAlive()
        startDataChannelKeepAlive()
        refreshRemoteParticipantCount("app_foreground")

        // This is 0 when no background time was recorded. Backgrounded at 1_000 and foregrounded
        // at 4_500 gives 3_500. It is reset so a second foreground without a background reports 0.
        val backgroundMs = if (lastAppBackgroundedAtMs > 0L) now - lastAppBackgroundedAtMs else 0L
        lastAppBackgroundedAtMs = 0L
        // This check comes before the room-state check, so a fresh LiveKit self-reconnect is not
        // duplicated by a same-identity rejoin.
        if (shouldDeferForegroundRecoveryForLiveKitReconnect(now)) {
            recordForegroundResumeDecision(backgroundMs, "defer_livekit_self_reconnect")
            Log.d(TAG, "[AppForeground] defer duplicate same-identity rejoin while LiveKit self-reconnect is fresh")
            return
        }

        if (room == null || _connectionState.value != ConnState.CONNECTED) {
            recordForegroundResumeDecision(backgroundMs, "room_missing_or_not_connected")
            armForegroundRecovery("room_missing_or_not_connected")
            return
        }

        val probeTarget = captureRoomProbeTarget() ?: run {
            recordForegroundResumeDecision(backgroundMs, "room_missing_after_resume")
            armForegroundRecovery("room_missing_after_resume")
            return
        }

        recordForegroundResumeDecision(backgroundMs, "silent_probe")
        val activeProbe = foregroundProbeJob
        // A probe that is still running covers this foreground, so no new generation is started.
        if (activeProbe?.isActive == true) {
            Log.d(TAG, "[ForegroundRoomProbe] coalesce duplicate foreground check")
            return
        }
        // The generation lets a late result from a replaced probe be ignored.
        val generation = foregroundProbeGeneration.incrementAndGet()
        foregroundProbeJob = scope.launch {
            val startedAt = SystemClock.elapsedRealtime()
            try {
                // A false result is turned into an exception so it takes the same failure path as
                // a probe that throws.
                val healthy = ReliableProbePolicy.succeedsWithin(2, 500L) {
                    probeHealthy(this@PttLiveKitManager, probeTarget)
                }
                if (!healthy) error("foreground reliable data probe failed twice")
                // The probe must also still target the current room, so a result for a room that
                // was replaced while the probe ran neither records a result nor arms recovery.
                if (foregroundProbeGeneration.get() == generation && isCurrentRoomProbeTarget(probeTarget)) {
                    recordForegroundProbeResult(true, SystemClock.elapsedRealtime() - startedAt, "app_foreground_probe")
                    Log.d(TAG, "[ForegroundRoomProbe] reliable data channel ok")
                } else {
                    Log.d(TAG, "[ForegroundRoomProbe] ignore stale success from replaced probe or room")
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled probe is not counted as a failed
                // probe and does not arm a reconnect.
                throw e
            } catch (e: Exception) {
                if (foregroundProbeGeneration.get() == generation && isCurrentRoomProbeTarget(probeTarget)) {
                    recordForegroundProbeResult(false, SystemClock.elapsedRealtime() - startedAt, "data_channel_probe_failed")
                    Log.w(TAG, "[ForegroundRoomProbe] failed, scheduling immediate reconnect: ${e.message}")
                    armForegroundRecovery("data_channel_probe_failed")
                } else {
                    Log.d(TAG, "[ForegroundRoomProbe] ignore stale failure from replaced probe or room")
                }
            } finally {
                // Clear the field only if no newer probe has started since, so the reference to a
                // newer job is never dropped.
                if (foregroundProbeGeneration.get() == generation) {
                    foregroundProbeJob = null
                }
            }
        }
    }

    private fun recordForegroundResumeDecision(backgroundMs: Long, decision: String) {
        BackgroundPttTimeline.record(
            context,
            "foreground_resume_decision",
            "backgroundMs" to backgroundMs,
            "state" to _connectionState.value,
            "room" to (room != null),
            "network" to isDefaultNetworkAvailable(),
            "decision" to decision,
        )
    }

    private fun recordForegroundProbeResult(ok: Boolean, durationMs: Long, reason: String) {
        BackgroundPttTimeline.record(
            context,
            "foreground_probe_result",
            "ok" to ok,
            "durationMs" to durationMs,
            "reason" to reason,
        )
    }

    fun onAppBackgrounded() {
        val hadRoom = room != null
        lastAppBackgroundedAtMs = System.currentTimeMillis()
        BackgroundPttTimeline.record(
            context,
            "manager_app_background",
            "state" to _connectionState.value,
            "room" to hadRoom,
            "directCallIsolation" to directCallVoiceIsolation,
            "routeLease" to audioRouteLeaseActive,
            "remoteSpeakerActive" to _rawRemoteSpeaker.value.isNullOrBlank().not(),
            "remoteBusy" to _remoteBusy.value,
            "remoteLevel" to _currentRemoteLevel.value,
            "localLevel" to _currentLocalLevel.value,
            "localPtt" to localPttRouteLeaseActive,
        )
        Log.d(TAG, "[AppBackground] state=${_connectionState.value} room=$hadRoom ${audioRouteDiagnostics()}")
        // lastAppBackgroundedAtMs is still set without a room, so a later foreground can still
        // measure the gap.
        if (!hadRoom) return
        startRoomKeepAlive()
        startDataChannelKeepAlive()
        releaseAudioRouteIfIdle("app_background")
        probeConnectedRoomAfterNetworkAvailable("app_background")
    }

    fun onBackgroundServiceHeartbeat(reason: String) {
        BackgroundPttTimeline.record(
            context,
            "manager_background_heartbeat",
            "reason" to reason,
            "state" to _connectionState.value,
            "room" to (room != null),
            "groupId" to activeRoomGroupId,
            "network" to isDefaultNetworkAvailable(),
        )
        startRoomKeepAlive()
        startDataChannelKeepAlive()
        // Keep-alives above still run during isolation. Only source-channel recovery is skipped.
        if (directCallVoiceIsolation) {
            Log.d(TAG, "[DirectCallIsolation] skip source channel recovery from background heartbeat")
            return
        }
        if (!isDefaultNetworkAvailable()) return

        if (room == null) {
            // Without a group id there is nothing to rejoin, so no recovery is scheduled.
            if (!activeRoomGroupId.isNullOrBlank()) {
                // Both flags make isRoomReadyForPtt and the published PTT-ready state false until
                // recovery clears them.
                networkRecoveryArmed = true
                forceReconnectOnRecovery = true
                updatePttReadyState()
                _lastDisconnectReason.value = "background_service_room_missing"
                scheduleNetworkRecovery(0L)
            }
            return
        }

        // A connected room is probed for liveness rather than forcibly reconnected.
        if (_connectionState.value == ConnState.CONNECTED) {
            probeConnectedRoomLiveness("background_service_heartbeat")
            return
        }

        // Here a room exists but is not connected, so recovery is forced.
        networkRecoveryArmed = true
        forceReconnectOnRecovery = true
        updatePttReadyState()
        scheduleNetworkRecovery(0)
    }

    fun setRemoteAudioMuted(muted: Boolean) {
        remoteAudioMuted = muted
        applyRemoteAudioVolume("user_channel_mute")
    }

    fun setDrivingListenGuardEnabled(enabled: Boolean) {
        // Setting the same value again returns early and does not restart the foreground service.
        if (drivingListenGuardEnabled == enabled) return
        drivingListenGuardEnabled = enabled
        Log.d(TAG, "[DrivingListenGuard] enabled=$enabled")
        // The service is restarted only when a room exists or it is already running, so this call
        // never starts it from idle.
        if (room != null || fgsStarted) {
            startFgService(force = true)
        }
    }

    fun setForegroundRecoveryTokenProvider(provider: (suspend () -> String?)?) {
        foregroundRecoveryTokenProvider = provider
    }

    /**
     * While a direct call is active, recovery of the source channel is suspended
     * and any pending recovery is cancelled.
     */
    fun setDirectCallVoiceIsolation(active: Boolean) {
        if (directCallVoiceIsolation == active) return
        directCallVoiceIsolation = active
        // All recovery state is cleared so that a pending source-channel reconnect cannot run or
        // keep PTT readiness blocked during the call.
        if (active) {
            networkRecoveryJob?.cancel()
            networkRecoveryJob = null
            serviceRestoreJob?.cancel()
            serviceRestoreJob = null
            networkRecoveryArmed = false
            forceReconnectOnRecovery = false
            networkRecoveryAttemptInFlight = false
            networkRecoveryReconnectInFlight = false
            _lastDisconnectReason.value = null
            updatePttReadyState()
            Log.d(TAG, "[DirectCallIsolation] source channel recovery suspended")
        } else {
            Log.d(TAG, "[DirectCallIsolation] source channel recovery restored")
        }
    }

    /**
     * Returns true if a token, a token provider or a group id is known to rejoin with
     * and no direct call isolates the source channel.
     */
    private fun hasRecoveryToken(): Boolean =
        !directCallVoiceIsolation && (lastConnectToken != null || foregroundRecoveryTokenProvider != null || !activeRoomGroupId.isNullOrBlank())

    fun hasActiveRoom(): Boolean =
        room != null && _connectionState.value == ConnState.CONNECTED

    fun isActiveRoomFor(groupId: String): Boolean =
        hasActiveRoom() && activeRoomGroupId == groupId

    /**
     * A connected room for the group is not ready while a network recovery is armed or a forced
     * reconnect is pending.
     */
    fun isRoomReadyForPtt(groupId: String): Boolean =
        isActiveRoomFor(groupId) && !networkRecoveryArmed && !forceReconnectOnRecovery

    /**
     * Returns true only when LiveKit's microphone publication is enabled, exists,
     * has a local Track, and is not muted.
     *
     * This is intentionally stricter than [isRoomReadyForPtt].
     */
    fun isLocalMicrophonePublishing(groupId: String): Boolean {
        // Without a room this is false before readiness is checked.
        val currentRoom = room ?: return false
        if (!isRoomReadyForPtt(groupId)) return false
        val localParticipant = currentRoom.localParticipant
        val publication = localParticipant.getTrackPublication(Track.Source.MICROPHONE)
            ?: return false
        return localParticipant.isMicrophoneEnabled() &&
            publication.track != null &&
            !publication.muted
    }

    private fun updatePttReadyState() {
        // Unlike hasActiveRoom, this also requires a non-blank group id.
        _pttReadyForActiveRoom.value =
            room != null &&
                _connectionState.value == ConnState.CONNECTED &&
                !activeRoomGroupId.isNullOrBlank() &&
                !networkRecoveryArmed &&
                !forceReconnectOnRecovery
    }

}
