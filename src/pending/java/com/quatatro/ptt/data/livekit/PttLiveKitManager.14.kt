package com.quatatro.ptt.data.livekit

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import com.quatatro.ptt.data.memory.PttRoomMemoryJanitor
import dagger.hilt.android.qualifiers.ApplicationContext
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import livekit.org.webrtc.EglBase

@Singleton
class PttLiveKitManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * SupervisorJob keeps one failing child, such as a verify or disconnect monitor, from
     * cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var room: Room? = null
    private var activeRoomGeneration: Long = 0L
    private var activeRoomGroupId: String? = null
    private val roomMemoryJanitor = PttRoomMemoryJanitor()
    /**
     * Keyed by object identity, so a lookup finds exactly this Room instance regardless of its
     * equals.
     */
    private val roomGenerations = IdentityHashMap<Room, Long>()
    private val roomProbeLifecycleEpoch = AtomicLong(0L)
    private val foregroundProbeGeneration = AtomicLong(0L)

    private var eventsCollectorJob: Job? = null
    private var foregroundProbeJob: Job? = null
    private var speakerRouteRestoreJob: Job? = null

    private var networkRecoveryArmed = false
    private var forceReconnectOnRecovery = false

    @Volatile
    private var audioRouteLeaseActive = false

    @Volatile
    private var localPttRouteLeaseActive = false

    @Volatile
    private var audioRoutePreference: AudioRoutePreference = AudioRoutePreference.DEFAULT_SPEAKER

    private var directCallVoiceIsolation = false
    private var speakerphoneEnabled = false

    private val _rawRemoteSpeaker = MutableStateFlow<String?>(null)
    private val _remoteBusy = MutableStateFlow(false)
    private val _currentRemoteLevel = MutableStateFlow(0f)
    private val _currentLocalLevel = MutableStateFlow(0f)
    private val _connectionState = MutableStateFlow(ConnState.IDLE)

    enum class ConnState {
        IDLE,
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED,
        FAILED,
    }

    companion object {
        @Volatile
        private var instance: PttLiveKitManager? = null

        internal var processEglBaseFactoryForTest: (() -> EglBase)? = null

        fun current(): PttLiveKitManager? = instance
    }

    /**
     * Listeners, probes and the pollers are torn down even when no room exists, so this is safe to
     * call repeatedly; only the disconnect and release steps below need a room.
     */
    private suspend fun closeRoom(preserveActiveGroupId: Boolean = false) {
        // The epoch changes on every close so work tied to the previous room can detect that it is
        // stale.
        roomProbeLifecycleEpoch.incrementAndGet()
        clearRemoteEmergencyState("close_room")
        // Passing true keeps the group id across a close, for callers that reopen the same group.
        if (!preserveActiveGroupId) {
            activeRoomGroupId = null
        }
        roomMemoryJanitor.stop()
        speakerRouteRestoreJob?.cancel()
        speakerRouteRestoreJob = null
        eventsCollectorJob?.cancel()
        eventsCollectorJob = null
        // The generation is bumped before the job is cancelled, so a probe that already captured
        // the old value no longer matches.
        foregroundProbeGeneration.incrementAndGet()
        foregroundProbeJob?.cancel()
        foregroundProbeJob = null
        stopRttPoller()
        val r = room ?: return
        // This falls back to the active generation when the room was never registered; the value
        // is used only for logging.
        val generation = roomGenerations[r] ?: activeRoomGeneration
        Log.d(
            "PttLiveKitManager",
            "[AudioLifecycle] room_disconnect_started generation=$generation roomId=${roomIdentity(r)} audioHandlerId=${audioHandlerIdentity(r)}",
        )
        // Wait briefly for the room's Disconnected event before releasing it.
        val disconnectResult = CompletableDeferred<Unit>()
        // The Disconnected event is awaited through a deferred, so the wait below ends as soon as
        // the event arrives instead of always taking the full timeout.
        val disconnectMonitor = scope.launch {
            runCatching {
                r.events.collect { event ->
                    if (event is RoomEvent.Disconnected) {
                        disconnectResult.complete(Unit)
                    }
                }
            }
        }
        // A failing disconnect is ignored so the room is still released and the manager state
        // below still resets.
        runCatching {
            r.disconnect()
        }
        runCatching {
            // The wait is capped at 1500 ms. On timeout, runCatching swallows the exception and
            // release still proceeds.
            withTimeout(1500) {
                disconnectResult.await()
            }
        }
        // The monitor is cancelled whether or not the event arrived, so no collector outlives the
        // room.
        disconnectMonitor.cancel()
        Log.d(
            "PttLiveKitManager",
            "[AudioLifecycle] room_disconnect_completed generation=$generation roomId=${roomIdentity(r)} audioHandlerId=${audioHandlerIdentity(r)}",
        )
        Log.d(
            "PttLiveKitManager",
            "[AudioLifecycle] room_release_started generation=$generation roomId=${roomIdentity(r)} audioHandlerId=${audioHandlerIdentity(r)}",
        )
        // A release failure is only logged; the room reference and generation are cleared either
        // way.
        runCatching {
            r.release()
        }.onSuccess {
            Log.d(
                "PttLiveKitManager",
                "[AudioLifecycle] room_release_completed generation=$generation roomId=${roomIdentity(r)} audioHandlerId=${audioHandlerIdentity(r)}",
            )
        }.onFailure { e ->
            Log.e(
                "PttLiveKitManager",
                "[AudioLifecycle] room_release_failed generation=$generation roomId=${roomIdentity(r)} error=${e.message}",
                e,
            )
        }
        roomGenerations.remove(r)
        room = null
        activeRoomGeneration = 0L
        updatePttReadyState()
        // This runs after the state is cleared, so a full close can take about 1500 + 800 ms
        // before the caller continues.
        Log.d("PttLiveKitManager", "[closeRoom] waiting 800ms for LiveKit identity release")
        kotlinx.coroutines.delay(800)
    }

    /** Enable speakerphone output. */
    fun enableSpeakerphone() {
        setAudioRoutePreference(AudioRoutePreference.SPEAKER)
    }

    /** Disable speakerphone output (earpiece mode). */
    fun disableSpeakerphone() {
        setAudioRoutePreference(AudioRoutePreference.EARPIECE)
    }

    /**
     * The preference is stored even while idle and takes effect the next time audio becomes
     * active.
     */
    fun setAudioRoutePreference(preference: AudioRoutePreference) {
        audioRoutePreference = preference
        if (shouldHoldAudioRouteForActiveAudio()) {
            applyPreferredAudioRoute("preference_changed")
            installPreferredAudioRouteGuard()
        } else {
            releaseCurrentAudioRoute()
        }
    }

    /** Re-apply the current route preference while audio is active; otherwise release the route. */
    fun restorePreferredAudioRoute(reason: String) {
        if (!shouldHoldAudioRouteForActiveAudio()) {
            releaseCurrentAudioRoute()
            Log.d(
                "PttLiveKitManager",
                "[audio-route] skip preferred route restore while idle reason=$reason",
            )
            return
        }
        applyPreferredAudioRoute(reason)
        installPreferredAudioRouteGuard()
    }

    fun isSpeakerphoneOn(): Boolean = speakerphoneEnabled

    /**
     * The route is also restored while recovering or not connected, even when no audio is active.
     */
    private fun shouldRestoreAudioRouteOnForeground(): Boolean {
        return networkRecoveryArmed ||
            forceReconnectOnRecovery ||
            _connectionState.value != ConnState.CONNECTED ||
            shouldHoldAudioRouteForActiveAudio()
    }

    /**
     * Levels at or below 0.001 count as silence, so residual noise alone does not hold the route.
     */
    private fun shouldHoldAudioRouteForActiveAudio(): Boolean {
        return localPttRouteLeaseActive ||
            !_rawRemoteSpeaker.value.isNullOrBlank() ||
            _remoteBusy.value ||
            _currentRemoteLevel.value > 0.001f ||
            _currentLocalLevel.value > 0.001f
    }

    private fun audioRouteDiagnostics(): String {
        // If the audio mode cannot be read, the diagnostics show "unknown" instead of throwing.
        val audioMode = runCatching {
            (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode
        }.getOrDefault("unknown")
        return "directCallIsolation=$directCallVoiceIsolation routeLease=$audioRouteLeaseActive " +
            "audioMode=$audioMode speakerphone=$speakerphoneEnabled localPtt=$localPttRouteLeaseActive " +
            "remoteSpeakerActive=${!_rawRemoteSpeaker.value.isNullOrBlank()} remoteBusy=${_remoteBusy.value} " +
            "remoteLevel=${_currentRemoteLevel.value} localLevel=${_currentLocalLevel.value}"
    }

    private fun releaseAudioRouteIfIdle(reason: String) {
        if (!audioRouteLeaseActive) {
            Log.d("PttLiveKitManager", "[audio-route] no route lease reason=$reason ${audioRouteDiagnostics()}")
            return
        }
        // These are the inverse of shouldHoldAudioRouteForActiveAudio and must stay in sync with
        // it.
        if (
            !localPttRouteLeaseActive &&
            _rawRemoteSpeaker.value.isNullOrBlank() &&
            !_remoteBusy.value &&
            _currentRemoteLevel.value <= 0.001f &&
            _currentLocalLevel.value <= 0.001f
        ) {
            Log.d("PttLiveKitManager", "[audio-route] release idle route lease reason=$reason ${audioRouteDiagnostics()}")
            releaseCurrentAudioRoute()
            return
        }
        Log.d("PttLiveKitManager", "[audio-route] keep route lease reason=$reason ${audioRouteDiagnostics()}")
    }

    private fun applyPreferredAudioRoute(reason: String) {
        // The lease is set before routing, so speaker fallbacks also count as a held route.
        audioRouteLeaseActive = true
        when (audioRoutePreference) {
            AudioRoutePreference.DEFAULT_SPEAKER -> selectExternalAudioOutput(reason)
            AudioRoutePreference.SPEAKER -> selectSpeakerphone(reason)
            AudioRoutePreference.EARPIECE -> selectEarpiece(reason)
            // SYSTEM_AUTO leaves the audio mode and communication device as the system chose them.
            AudioRoutePreference.SYSTEM_AUTO -> {
                speakerphoneEnabled = false
                Log.d("PttLiveKitManager", "[audio-route] system auto route reason=$reason")
            }
        }
    }

    private fun releaseCurrentAudioRoute() {
        audioRouteLeaseActive = false
        speakerphoneEnabled = false
        runCatching {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // clearCommunicationDevice exists only from API 31; older versions just reset the
            // mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            }
            am.mode = AudioManager.MODE_NORMAL
        }.onFailure { e ->
            Log.w("PttLiveKitManager", "[audio-route] release route failed: ${e.message}")
        }
        Log.d(
            "PttLiveKitManager",
            "[audio-route] released current route " +
                "preference=${audioRoutePreference} ${audioRouteDiagnostics()}",
        )
    }

    private fun hasExternalAudioOutput(): Boolean {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return preferredExternalAudioDevice(am) != null
    }

    private fun selectExternalAudioOutput(reason: String) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val externalDevice = preferredExternalAudioDevice(am)
        if (externalDevice == null) {
            Log.d(
                "PttLiveKitManager",
                "[audio-route] no external output, fallback speaker reason=$reason preference=${audioRoutePreference}",
            )
            selectSpeakerphone(reason)
            return
        }

        // Any exception inside this block yields false and falls through to speakerphone.
        val selected = runCatching {
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            speakerphoneEnabled = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val ok = am.setCommunicationDevice(externalDevice)
                Log.d(
                    "PttLiveKitManager",
                    "[audio-route] selected external device via setCommunicationDevice " +
                        "type=${externalDevice.type} ok=$ok reason=$reason",
                )
                // Verification runs only when the platform accepted the device.
                if (ok) {
                    verifyCommunicationDeviceSelected(am, externalDevice, reason)
                }
                ok
            } else {
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = false
                // On the legacy path only Bluetooth SCO needs an explicit start; other devices get
                // no extra call.
                if (externalDevice.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    @Suppress("DEPRECATION")
                    am.startBluetoothSco()
                    @Suppress("DEPRECATION")
                    am.isBluetoothScoOn = true
                }
                Log.d(
                    "PttLiveKitManager",
                    "[audio-route] selected external device via legacy AudioManager " +
                        "type=${externalDevice.type} reason=$reason",
                )
                // The legacy path reports success without checking the resulting route.
                true
            }
        }.getOrElse { false }

        if (!selected) {
            Log.w(
                "PttLiveKitManager",
                "[audio-route] external route select failed, fallback speaker reason=$reason " +
                    "type=${externalDevice.type}",
            )
            selectSpeakerphone(reason)
        }
    }

    private fun verifyCommunicationDeviceSelected(
        am: AudioManager,
        requestedDevice: AudioDeviceInfo,
        reason: String,
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val selected = am.communicationDevice
        val requestedType = requestedDevice.type
        val selectedType = selected?.type
        // Devices are matched by id rather than type, since several devices can share a type.
        val matched = selected?.id == requestedDevice.id
        Log.d(
            "PttLiveKitManager",
            "[audio-route] communication device requested=$requestedType selected=$selectedType " +
                "matched=$matched reason=$reason",
        )
        // The check after 250 ms only logs a route that did not stick; it does not reapply the
        // route.
        scope.launch {
            kotlinx.coroutines.delay(250)
            runCatching {
                val laterSelected = am.communicationDevice
                val stillSelected = laterSelected?.id == requestedDevice.id
                Log.d(
                    "PttLiveKitManager",
                    "[audio-route] communication device verify after_delay " +
                        "requested=${requestedDevice.type} selected=${laterSelected?.type} " +
                        "matched=$stillSelected reason=$reason",
                )
            }.onFailure { e ->
                Log.w("PttLiveKitManager", "[audio-route] communication device verify failed: ${e.message}")
            }
        }
    }

}
