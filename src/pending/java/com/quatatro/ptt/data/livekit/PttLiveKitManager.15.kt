package com.quatatro.ptt.data.livekit

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import com.quatatro.ptt.data.audio.SpectrumAnalyser
import com.quatatro.ptt.data.memory.PttRoomMemoryJanitor
import dagger.hilt.android.qualifiers.ApplicationContext
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.RemoteAudioTrack
import java.lang.reflect.Proxy
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import livekit.org.webrtc.EglBase

@Singleton
class PttLiveKitManager @Inject constructor(
    @ApplicationContext internal val context: Context,
    private val scope: CoroutineScope,
    private val roomMemoryJanitor: PttRoomMemoryJanitor,
    private val renderSpectrumAnalyser: SpectrumAnalyser,
) {
    companion object {
        @Volatile
        private var instance: PttLiveKitManager? = null

        /** Test hook for injecting an EGL provider; null in production. */
        internal var processEglBaseFactoryForTest: (() -> EglBase)? = null

        fun current(): PttLiveKitManager? = instance
    }

    internal var room: Room? = null

    // Raw speaker flow (unfiltered)
    internal val _rawRemoteSpeaker = MutableStateFlow<String?>(null)
    // Filtered speaker flow shown in the UI
    internal val _currentRemoteSpeaker = MutableStateFlow<String?>(null)
    internal val _currentRemoteLevel = MutableStateFlow(0f)
    private val _remoteBusy = MutableStateFlow(false)

    internal var speakerClearJob: Job? = null
    internal var remoteAudioMuted: Boolean = false

    private var speakerphoneEnabled: Boolean = false
    private var speakerRouteRestoreJob: Job? = null
    @Volatile
    private var audioRouteLeaseActive: Boolean = false
    @Volatile
    private var audioRoutePreference: AudioRoutePreference = AudioRoutePreference.DEFAULT_SPEAKER

    // Delay between first failed setSpeakerphoneOn(true) and the single retry.
    private val setSpeakerphoneOnRetryMs: Long = 2_000L

    // Diff-fallback state: previous speaker set.
    private val prevSpeakers = mutableSetOf<Participant>()

    private fun preferredExternalAudioDevice(am: AudioManager): AudioDeviceInfo? {
        // On API 31+ only communication-capable devices are considered; older versions scan all
        // outputs.
        val devices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.availableCommunicationDevices
        } else {
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        }
        // Priority: BLE headset > BT SCO > wired headset > USB headset. Return null if none is available.
        val preferredTypes = listOf(
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET,
        )
        // The lowest index in preferredTypes wins, so with BT SCO and a wired headset both
        // present, SCO is returned. It returns null when no listed type is available.
        return devices
            .filter { it.type in preferredTypes }
            .minByOrNull { preferredTypes.indexOf(it.type) }
    }

    private fun selectSpeakerphone(reason: String) {
        var sdkSpeakerSuccess = false
        // With no room or no audio handler, the reflection step is skipped and only the
        // AudioManager path runs.
        room?.audioHandler?.let { handler ->
            try {
                val audioDeviceClass = Class.forName("com.twilio.audioswitch.AudioDevice")
                val selectMethod = handler.javaClass.getMethod("selectDevice", audioDeviceClass)
                val speakerphone = Class.forName("com.twilio.audioswitch.AudioDevice\$Speakerphone")
                    .getDeclaredConstructor().newInstance()
                // Any failure in the class lookup, the constructor or the invoke is caught below,
                // and the AudioManager fallback still runs.
                selectMethod.invoke(handler, speakerphone)
                sdkSpeakerSuccess = true
                Log.d(
                    "PttLiveKitManager",
                    "[audio-route] selected Speakerphone via AudioSwitchHandler reason=$reason preference=$audioRoutePreference",
                )
            } catch (t: Throwable) {
                Log.w(
                    "PttLiveKitManager",
                    "[speaker] reflection failed, fallback to setSpeakerphoneOn",
                )
            }
        }
        // AudioManager speakerphone is forced even when AudioSwitch selection succeeded, so both
        // layers agree on the speaker route.
        forceAndroidSpeakerphone(reason)
        if (sdkSpeakerSuccess) {
            Log.d(
                "PttLiveKitManager",
                "[audio-route] AudioSwitch + AudioManager speaker aligned reason=$reason",
            )
        }
    }

    private fun forceAndroidSpeakerphone(reason: String) {
        runCatching {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Communication mode is set before toggling speakerphone, and again on the retry.
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = true
            speakerphoneEnabled = true
            Log.d(
                "PttLiveKitManager",
                "[audio-route] selected Speakerphone via AudioManager reason=$reason",
            )
        }.onFailure { t ->
            // First attempt failed: wait, retry once, and if it still fails
            // give up with a log.
            Log.w(
                "PttLiveKitManager",
                "[speaker] setSpeakerphoneOn 1st try failed, retry after ${setSpeakerphoneOnRetryMs}ms",
                t,
            )
            runCatching {
                // This sleep blocks the calling thread for the full retry delay before the second
                // attempt.
                Thread.sleep(setSpeakerphoneOnRetryMs)
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = true
                speakerphoneEnabled = true
                Log.d("PttLiveKitManager", "[speaker] retry succeeded")
            }.onFailure { retryErr ->
                Log.e(
                    "PttLiveKitManager",
                    "[speaker] retry failed, give up (-2 error 频率可能增长)",
                    retryErr,
                )
            }
        }
    }

    private fun selectEarpiece(reason: String) {
        var sdkEarpieceSuccess = false
        room?.audioHandler?.let { handler ->
            try {
                val audioDeviceClass = Class.forName("com.twilio.audioswitch.AudioDevice")
                val selectMethod = handler.javaClass.getMethod("selectDevice", audioDeviceClass)
                val earpiece = Class.forName("com.twilio.audioswitch.AudioDevice\$Earpiece")
                    .getDeclaredConstructor().newInstance()
                selectMethod.invoke(handler, earpiece)
                sdkEarpieceSuccess = true
            } catch (t: Throwable) {
                // Fall back silently to AudioManager below
            }
        }
        // Unlike the speaker path, earpiece returns early on AudioSwitch success and does not also
        // touch AudioManager.
        if (sdkEarpieceSuccess) {
            speakerphoneEnabled = false
            Log.d(
                "PttLiveKitManager",
                "[audio-route] selected Earpiece via AudioSwitchHandler reason=$reason",
            )
            return
        }
        runCatching {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = false
            speakerphoneEnabled = false
            Log.d(
                "PttLiveKitManager",
                "[audio-route] selected Earpiece via AudioManager reason=$reason",
            )
        }.onFailure { t ->
            Log.w(
                "PttLiveKitManager",
                "[audio-route] earpiece select failed reason=$reason: ${t.message}",
            )
        }
    }

    /**
     * Guarding applies only while a route lease is held. DEFAULT_SPEAKER is guarded only when no
     * external output is present; EARPIECE and SYSTEM_AUTO are never guarded.
     */
    private fun shouldGuardSpeakerRoute(): Boolean {
        if (!audioRouteLeaseActive) return false
        return when (audioRoutePreference) {
            AudioRoutePreference.DEFAULT_SPEAKER -> !hasExternalAudioOutput()
            AudioRoutePreference.SPEAKER -> true
            AudioRoutePreference.EARPIECE,
            AudioRoutePreference.SYSTEM_AUTO -> false
        }
    }

    // Re-asserts the preferred route immediately and again at 300 ms, 1 s and 3 s
    // while audio is active; releases the route once it no longer needs holding.
    internal fun scheduleAudioRouteRestore(reason: String) {
        // Only one restore schedule may run at a time, so a new call replaces any pending stages
        // from an earlier reason.
        speakerRouteRestoreJob?.cancel()
        val diagnostics = audioRouteDiagnostics()
        Log.d(
            "PttLiveKitManager",
            "[audio-route-restore] schedule reason=$reason preference=$audioRoutePreference $diagnostics",
        )
        // When nothing needs holding, the route is released right away and no delayed stages are
        // scheduled.
        if (!shouldHoldAudioRouteForActiveAudio()) {
            releaseCurrentAudioRoute()
            Log.d(
                "PttLiveKitManager",
                "[audio-route-restore] skip while idle reason=$reason ${audioRouteDiagnostics()}",
            )
            return
        }
        applyPreferredAudioRoute(reason)
        installPreferredAudioRouteGuard()
        // Checks run 300 ms, 1 s and 3 s after the call (cumulative delays 300 + 700 + 2000). Each
        // stage re-checks whether audio is still active and releases the route instead of
        // re-applying it once it is not.
        speakerRouteRestoreJob = scope.launch {
            delay(300)
            if (!shouldHoldAudioRouteForActiveAudio()) {
                releaseCurrentAudioRoute()
                return@launch
            }
            applyPreferredAudioRoute("${reason}_300ms")
            installPreferredAudioRouteGuard()
            delay(700)
            if (!shouldHoldAudioRouteForActiveAudio()) {
                releaseCurrentAudioRoute()
                return@launch
            }
            applyPreferredAudioRoute("${reason}_1000ms")
            installPreferredAudioRouteGuard()
            delay(2000)
            if (!shouldHoldAudioRouteForActiveAudio()) {
                releaseCurrentAudioRoute()
                return@launch
            }
            applyPreferredAudioRoute("${reason}_3000ms")
            installPreferredAudioRouteGuard()
        }
    }

    // Installs an AudioSwitch device-change listener via reflection; when the
    // selected device drifts away from Speakerphone, the preferred route is re-applied.
    private fun installPreferredAudioRouteGuard() {
        // No listener is installed unless the route currently needs guarding. The same check also
        // gates each callback.
        if (!shouldGuardSpeakerRoute()) return
        val handler = room?.audioHandler ?: return
        try {
            val listener = Proxy.newProxyInstance(
                handler.javaClass.classLoader,
                arrayOf(Function2::class.java),
            ) { _, method, args ->
                if (method.name == "invoke" && args != null && args.size >= 2) {
                    // The listener reads the second argument as the new device. The match is by
                    // simple class name because the AudioSwitch classes are reached only through
                    // reflection here.
                    val newDevice = args[1]
                    val deviceClass = newDevice?.javaClass?.simpleName
                    val isSpeakerphone = deviceClass == "Speakerphone"
                    // The guard condition is checked again on every callback, because the lease or
                    // preference may have changed since the listener was installed.
                    if (!isSpeakerphone && shouldGuardSpeakerRoute()) {
                        Log.d(
                            "PttLiveKitManager",
                            "[audio-route-guard] device changed to $deviceClass, restoring preferred speaker route",
                        )
                        runCatching {
                            applyPreferredAudioRoute("device_changed")
                        }
                    }
                }
                null
            }
            val setListenerMethod = handler.javaClass.getMethod(
                "setAudioDeviceChangeListener",
                Function2::class.java,
            )
            setListenerMethod.invoke(handler, listener)
            Log.d("PttLiveKitManager", "[audio-route-guard] installed via 2.26.0 reflection")
        } catch (e: Exception) {
            // Non-fatal: guard is best-effort.
            Log.w("PttLiveKitManager", "[audio-route-guard] install failed (non-fatal): ${e.message}")
        }
    }

    private fun clearRemoteSpeakingState(
        clearRawSpeaker: Boolean,
        immediateVisibleClear: Boolean = false,
    ) {
        if (clearRawSpeaker) {
            _rawRemoteSpeaker.value = null
        }
        // Cancelling the pending delayed clear keeps it from firing after the visible speaker has
        // already been cleared here.
        if (immediateVisibleClear) speakerClearJob?.cancel().also { speakerClearJob = null }
        if (immediateVisibleClear) _currentRemoteSpeaker.value = null
        _currentRemoteLevel.value = 0f
        _remoteBusy.value = false
        // Stop analyser polling while idle.
        renderSpectrumAnalyser.setActive(false)
        // Diff-fallback: clear previous-speakers snapshot too.
        prevSpeakers.clear()
        roomMemoryJanitor.nudgeSoon()
        // Runs after all state is reset, so the idle check sees no remote speaker.
        releaseAudioRouteIfIdle("remote_speaking_clear")
    }

    private fun applyRemoteAudioVolume(reason: String) {
        // Only tracks present at call time are updated. Tracks subscribed later keep their own
        // volume until this is called again.
        val volume = if (remoteAudioMuted) 0.0 else 1.0
        val remotes = room?.remoteParticipants?.values?.toList().orEmpty()
        remotes.forEach { participant ->
            participant.audioTrackPublications.forEach { (_, track) ->
                (track as? RemoteAudioTrack)?.setVolume(volume)
            }
        }
        Log.d(
            "PttLiveKitManager",
            "[remote-audio-volume] muted=$remoteAudioMuted volume=$volume reason=$reason remotes=${remotes.size}",
        )
    }

    /**
     * A null identity or an exception while reading it both yield "unknown".
     */
    private fun participantIdentityValue(participant: Participant): String =
        runCatching { participant.identity?.value }.getOrNull() ?: "unknown"

    /**
     * Any message containing one of these phrases (case-insensitive) is treated as
     * non-recoverable. For example, "User is Not A Member" gives false, while a null or empty
     * message gives true.
     */
    internal fun isRecoverableConnectFailure(message: String?): Boolean {
        val normalized = (message ?: "").lowercase()
        return listOf(
            "forbidden",
            "permission",
            "not member",
            "not a member",
        ).none { normalized.contains(it) }
    }

}
