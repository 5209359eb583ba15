package com.quatatro.ptt.data.livekit

import android.content.Context
import com.quatatro.ptt.data.audio.SpectrumAnalyser
import com.quatatro.ptt.diagnostics.PttTimingProbe
import dagger.hilt.android.qualifiers.ApplicationContext
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import livekit.org.webrtc.EglBase

@Singleton
class PttLiveKitManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    companion object {
        private const val TAG = "PttLiveKitManager"

        @Volatile
        private var instance: PttLiveKitManager? = null

        /** Test hook that replaces the process EglBase factory. */
        internal var processEglBaseFactoryForTest: (() -> EglBase)? = null

        fun current(): PttLiveKitManager? = instance
    }

    enum class ConnState { IDLE, CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED, FAILED }

    private var room: Room? = null

    /**
     * This is written and read from different threads, so it is volatile.
     */
    @Volatile
    internal var localPttRouteLeaseActive = false

    private var onSpeakerStarted: ((String) -> Unit)? = null
    private var onSpeakerEnded: ((String) -> Unit)? = null

    /** Group id of the currently active LiveKit room. */
    var activeRoomGroupId: String? = null
        private set
    internal val _rawRemoteSpeaker = MutableStateFlow<String?>(null)

    private val _currentRemoteSpeaker = MutableStateFlow<String?>(null)

    private val _connectionState = MutableStateFlow(ConnState.IDLE)

    // Generation number of each Room instance.
    private val roomGenerations = java.util.IdentityHashMap<Room, Long>()

    private val captureSpectrumAnalyser = SpectrumAnalyser()

    private val _remoteMetadata = MutableStateFlow<PttRemoteMetadata?>(null)
    private val _remoteEmergencyEvent = MutableStateFlow<PttEmergencyEvent?>(null)
    private var onEmergencyEventReceived: ((PttEmergencyEvent) -> Unit)? = null
    private var onEmergencyEndReceived: ((PttEmergencyEndEvent) -> Unit)? = null

    /**
     * Everything is matched with regexes on the raw text, not a JSON parser, so only string values
     * without embedded quotes are read. A payload that lacks a required field is dropped silently.
     */
    internal fun handleDataPayload(data: ByteArray, senderParticipant: Participant) {
        val text = runCatching { String(data, Charsets.UTF_8) }.getOrNull() ?: return
        when {
            // Push-to-talk state payload: start, end or cancel for a speaker.
            text.contains("\"type\"\\s*:\\s*\"ptt\"".toRegex()) -> {
                val state = "\"state\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(text)?.groupValues?.get(1)
                    ?: return
                val speakerId = "\"speakerId\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(text)?.groupValues?.get(1)
                    ?: return
                // Payloads echoed back from this device are ignored, so the local user never
                // appears as a remote speaker or emergency source.
                if (isLocalDataPayloadSender(senderParticipant, speakerId)) {
                    android.util.Log.d(TAG, "[PttStateDataChannel] ignored local payload state=$state speakerId=$speakerId")
                    return
                }
                when (state) {
                    "start" -> {
                        // Only the raw speaker is set here. The visible current speaker is a
                        // separate flow.
                        _rawRemoteSpeaker.value = speakerId
                        scheduleAudioRouteRestore("ptt_start")
                        onSpeakerStarted?.invoke(speakerId)
                        android.util.Log.d(TAG, "[PttStateDataChannel] start speakerId=$speakerId")
                    }
                    "end", "cancel" -> {
                        PttTimingProbe.mark(
                            "remote_ptt_end_received",
                            "speakerId" to speakerId,
                            "state" to state,
                        )
                        // The shown state is cleared only when the ending speaker is the one being
                        // shown, so a stray end from someone else cannot wipe an active speaker.
                        // The callback below still fires either way.
                        if (_rawRemoteSpeaker.value == speakerId || _currentRemoteSpeaker.value == speakerId) {
                            clearRemoteSpeakingState(clearRawSpeaker = true, immediateVisibleClear = true)
                        }
                        onSpeakerEnded?.invoke(speakerId)
                        android.util.Log.d(TAG, "[PttStateDataChannel] $state speakerId=$speakerId")
                    }
                    else -> return
                }
            }
            text.contains("\"type\"\\s*:\\s*\"emergency_end\"".toRegex()) -> {
                val groupId = "\"groupId\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(text)?.groupValues?.get(1)
                    ?: return
                val userId = "\"userId\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(text)?.groupValues?.get(1)
                    ?: return
                if (isLocalDataPayloadSender(senderParticipant, userId)) {
                    android.util.Log.d(TAG, "[EmergencyEndDataChannel] ignored local payload group=$groupId user=$userId")
                    return
                }
                val event = PttEmergencyEndEvent(groupId, userId)
                val remote = _remoteEmergencyEvent.value
                // Only the matching emergency is cleared, so an end for another user or group
                // leaves the current alert in place.
                if (remote != null && remote.groupId == groupId && remote.userId == userId) {
                    _remoteEmergencyEvent.value = null
                }
                onEmergencyEndReceived?.invoke(event)
                android.util.Log.w(TAG, "[EmergencyEndDataChannel] received group=$groupId user=$userId")
            }
            text.contains("\"type\"\\s*:\\s*\"emergency\"".toRegex()) -> {
                val groupId = "\"groupId\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(text)?.groupValues?.get(1)
                    ?: return
                val userId = "\"userId\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(text)?.groupValues?.get(1)
                    ?: return
                // A missing ttl falls back to 60 seconds. So does one too large for Int, since
                // toIntOrNull returns null for it.
                val ttlSeconds = "\"ttl\"\\s*:\\s*(\\d+)".toRegex().find(text)?.groupValues?.get(1)?.toIntOrNull()
                    ?: 60
                if (isLocalDataPayloadSender(senderParticipant, userId)) {
                    android.util.Log.d(TAG, "[EmergencyDataChannel] ignored local payload group=$groupId user=$userId")
                    return
                }
                val event = PttEmergencyEvent(groupId, userId, ttlSeconds)
                _remoteEmergencyEvent.value = event
                onEmergencyEventReceived?.invoke(event)
                android.util.Log.w(TAG, "[EmergencyDataChannel] received group=$groupId user=$userId ttl=$ttlSeconds")
            }
            else -> {
                // Metadata payload: speakerId with battery level and GPS position
                try {
                    val sid = "\"speakerId\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(text)
                        ?.groupValues?.get(1) ?: return
                    val battery = "\"batteryLevel\"\\s*:\\s*(\\d+)".toRegex().find(text)
                        ?.groupValues?.get(1)?.toIntOrNull() ?: -1
                    val lat = "\"gpsLat\"\\s*:\\s*([\\d.]+)".toRegex().find(text)
                        ?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0
                    val lng = "\"gpsLng\"\\s*:\\s*([\\d.]+)".toRegex().find(text)
                        ?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0
                    _remoteMetadata.value = PttRemoteMetadata(sid, battery, lat, lng, System.currentTimeMillis())
                    android.util.Log.d(TAG, "[MetadataReceiver] got metadata: $sid bat=$battery lat=$lat lng=$lng")
                } catch (e: Throwable) {
                    android.util.Log.w(TAG, "[MetadataReceiver] parse failed: ${e.message}")
                }
            }
        }
    }

    suspend fun unmuteMic() {
        // Each failed precondition starts recovery and then throws. The caller sees the failure
        // while the room is being restored.
        val r = room ?: run {
            recoverActiveRoom("ptt_unmute_missing_room")
            error("LiveKit room is missing while opening PTT microphone")
        }
        if (_connectionState.value != ConnState.CONNECTED) {
            recoverActiveRoom(
                "ptt_unmute_not_connected_${_connectionState.value}",
            )
            error("LiveKit room is not connected while opening PTT microphone")
        }
        val expectedGroupId = activeRoomGroupId ?: run {
            recoverActiveRoom("ptt_unmute_missing_group")
            error("LiveKit room group is missing while opening PTT microphone")
        }
        // The generation is captured so the wait can tell whether the same Room instance is still
        // current once publishing completes.
        val expectedGeneration = roomGenerations[r] ?: run {
            recoverActiveRoom("ptt_unmute_missing_generation")
            error("LiveKit room generation is missing while opening PTT microphone")
        }
        val lp = r.localParticipant
        try {
            PttTimingProbe.mark("livekit_unmute_start")
            // Arm the disconnect ignore before enabling the microphone.
            armMuteDisconnectIgnore()
            captureSpectrumAnalyser.setActive(true)
            lp.setMicrophoneEnabled(true)
            awaitLocalMicrophonePublishing(
                expectedRoom = r,
                expectedGeneration = expectedGeneration,
                expectedGroupId = expectedGroupId,
                participant = lp,
            )
            // The microphone is published: the local PTT route lease is now active.
            localPttRouteLeaseActive = true
            PttTimingProbe.mark("livekit_unmute_done", "ok" to true)
            android.util.Log.d(TAG, "[unmuteMic] setMicrophoneEnabled(true) + pending disconnect ignore (B-055, capture on, AudioSwitch reactivate)")
        } catch (e: kotlinx.coroutines.CancellationException) {
            withContext(kotlinx.coroutines.NonCancellable) {
                unmuteMicFailureCleanup(e, lp)
            }
            throw e
        } catch (t: Throwable) {
            withContext(kotlinx.coroutines.NonCancellable) {
                unmuteMicFailureCleanup(t, lp)
            }
            throw t
        }
    }

}
