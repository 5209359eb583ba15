package com.quatatro.ptt.data.livekit

import android.util.Log
import com.quatatro.ptt.data.location.EmergencyLocationSnapshot
import com.quatatro.ptt.diagnostics.PttTimingProbe
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.DataPublishReliability
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import livekit.org.webrtc.EglBase

@Singleton
class PttLiveKitManager @Inject constructor(
    @PttScope private val scope: CoroutineScope
) {
    companion object {
        private const val TAG = "PttLiveKitManager"

        /**
         * Volatile makes a newly set instance visible to current() callers on other threads.
         */
        @Volatile
        private var instance: PttLiveKitManager? = null
        fun current(): PttLiveKitManager? = instance

        internal var processEglBaseFactoryForTest: (() -> EglBase)? = null
    }

    var room: Room? = null
        private set

    private var _lastMetadataPublishMs: Long = 0L
    private var _dataChannelKeepAliveJob: Job? = null
    private var connectedRoomHealthProbeJob: Job? = null


    /**
     * Cancels both the keep-alive job and the health probe job. Clearing the fields lets a later
     * connection start fresh jobs.
     */
    private fun stopDataChannelKeepAlive() {
        _dataChannelKeepAliveJob?.cancel()
        _dataChannelKeepAliveJob = null
        connectedRoomHealthProbeJob?.cancel()
        connectedRoomHealthProbeJob = null
    }

    fun publishMetadata(speakerId: String, batteryLevel: Int, gpsLat: Double, gpsLng: Double) {
        val now = System.currentTimeMillis()
        // Throttles metadata to one publish per 1000 ms. The timestamp is stored before the room
        // check, so a call with no room still uses up the window: a call at t=0 with no room makes
        // a call at t=500 return early.
        if (now - _lastMetadataPublishMs < 1000) return
        _lastMetadataPublishMs = now

        // The room is captured before launching, so the coroutine publishes to this room even if
        // room changes later.
        val r = room ?: return
        try {
            val json = """{"speakerId":"$speakerId","batteryLevel":$batteryLevel,"gpsLat":$gpsLat,"gpsLng":$gpsLng,"timestamp":${System.currentTimeMillis()}}"""
            scope.launch {
                publishMetadataData(r, json)
            }
            Log.d(TAG, "[MetadataPublisher] publish data=${json.length}B speakerId=$speakerId")
        } catch (t: Throwable) {
            Log.w(TAG, "[MetadataPublisher] publish failed: ${t.message.orEmpty()}")
        }
    }

    fun publishEmergency(
        groupId: String,
        userId: String,
        ttl: Int = 60,
        location: EmergencyLocationSnapshot? = null
    ) {
        val r = room ?: return
        val json = buildString {
            append("""{"type":"emergency","groupId":"$groupId","userId":"$userId","ttl":$ttl""")
            if (location != null) {
                append(""","location":{""")
                append(""""latitude":${location.latitude},"longitude":${location.longitude}""")
                // accuracyMeters is left out when unknown. The location object itself is omitted
                // when location is null.
                location.accuracyMeters?.let { append(""","accuracyMeters":$it""") }
                append(""","capturedAt":"${location.capturedAt}"""")
                append("}")
            }
            append("}")
        }
        scope.launch {
            publishEmergencyData(r, json, groupId, userId, ttl)
        }
    }

    fun publishEmergencyEnd(groupId: String, userId: String) {
        val r = room ?: return
        val json = """{"type":"emergency_end","groupId":"$groupId","userId":"$userId"}"""
        scope.launch {
            publishEmergencyEndData(r, json, groupId, userId)
        }
    }

    fun publishPttState(
        active: Boolean,
        speakerId: String? = null,
        pressId: Long? = null,
        releaseId: Long? = null,
        lastPressId: Long? = null
    ) {
        val r = room ?: return
        // With no explicit speakerId, the local participant identity is used, and runCatching
        // turns any exception into null. A null or blank result drops the publish, so no message
        // ever carries an empty speakerId.
        val resolvedSpeakerId = speakerId ?: runCatching { r.localParticipant.identity?.value }.getOrNull()
        if (resolvedSpeakerId.isNullOrBlank()) {
            Log.w(TAG, "[PttStateDataChannel] local identity unavailable, drop ptt state publish (state=$active)")
            return
        }
        val state = if (active) "start" else "end"
        val json = buildPttStateJson(state, resolvedSpeakerId, pressId, releaseId, lastPressId)
        // Fire-and-forget: the caller gets no result, and the outcome is only logged. Use
        // publishPttStateAwait when the result matters.
        publishPttStateJson(r, json, state, resolvedSpeakerId)
    }

    suspend fun publishPttStateAwait(
        active: Boolean,
        speakerId: String? = null,
        pressId: Long? = null,
        releaseId: Long? = null,
        lastPressId: Long? = null
    ): Boolean {
        // Returns false with no room, so callers can tell that nothing was sent.
        val r = room ?: return false
        val resolvedSpeakerId = speakerId ?: runCatching { r.localParticipant.identity?.value }.getOrNull()
        if (resolvedSpeakerId.isNullOrBlank()) {
            Log.w(TAG, "[PttStateDataChannel] local identity unavailable, drop ptt state publish (state=$active)")
            return false
        }
        val state = if (active) "start" else "end"
        val json = buildPttStateJson(state, resolvedSpeakerId, pressId, releaseId, lastPressId)
        return publishPttStateJsonAwait(r, json, state, resolvedSpeakerId)
    }

    /**
     * Publishes a PTT cancel signal on the data channel.
     */
    fun publishPttCancel(speakerId: String? = null, pressId: Long, releaseId: Long, reason: String) {
        val r = room ?: return
        val resolvedSpeakerId = speakerId ?: runCatching { r.localParticipant.identity?.value }.getOrNull()
        if (resolvedSpeakerId.isNullOrBlank()) {
            Log.w(TAG, "[PttStateDataChannel] local identity unavailable, drop ptt state cancel")
            return
        }
        // A cancel carries a reason but never lastPressId.
        val json = buildPttStateJson("cancel", resolvedSpeakerId, pressId, releaseId, reason = reason)
        publishPttStateJson(r, json, "cancel", resolvedSpeakerId)
    }

    private fun buildPttStateJson(
        state: String,
        speakerId: String,
        pressId: Long? = null,
        releaseId: Long? = null,
        lastPressId: Long? = null,
        reason: String? = null
    ): String {
        return buildString {
            append("""{"type":"ptt","state":"$state","speakerId":"$speakerId"""")
            // Null optional fields are left out of the JSON entirely rather than written as null.
            pressId?.let { append(",\"pressId\":$it") }
            releaseId?.let { append(",\"releaseId\":$it") }
            lastPressId?.let { append(",\"lastPressId\":$it") }
            reason?.let { append(",\"reason\":\"$it\"") }
            append(",\"timestamp\":${System.currentTimeMillis()}}")
        }
    }

    private fun publishPttStateJson(r: Room, json: String, state: String, speakerId: String) {
        scope.launch {
            publishPttStateJsonAwait(r, json, state, speakerId)
        }
    }

    /**
     * Returns true only when publishData returns a successful result. A thrown exception also
     * gives false. data_publish_done is marked on both paths, so every data_publish_start has a
     * matching done mark.
     */
    private suspend fun publishPttStateJsonAwait(r: Room, json: String, state: String, speakerId: String): Boolean {
        return try {
            PttTimingProbe.mark("data_publish_start", "state" to state, "speakerId" to speakerId)
            val publish = r.localParticipant.publishData(
                json.toByteArray(Charsets.UTF_8),
                DataPublishReliability.RELIABLE
            )
            publish.onFailure { t ->
                Log.w(TAG, "[PttStateDataChannel] publish failed: ${t.message}")
            }
            if (publish.isSuccess) {
                Log.d(TAG, "[PttStateDataChannel] publish state=$state speakerId=$speakerId")
            }
            PttTimingProbe.mark("data_publish_done", "state" to state, "speakerId" to speakerId, "ok" to publish.isSuccess)
            publish.isSuccess
        } catch (t: Throwable) {
            PttTimingProbe.mark("data_publish_done", "state" to state, "speakerId" to speakerId, "ok" to false)
            Log.w(TAG, "[PttStateDataChannel] publish failed: ${t.message}")
            false
        }
    }

    /** Test-only: expose handleDataPayload and handleActiveSpeakersChanged */
    internal fun handleDataPayloadForTest(data: ByteArray) = handleDataPayload(data, null)
    internal fun handleActiveSpeakersForTest(speakers: List<Participant>, remoteRoomCount: Int = 0) =
        handleActiveSpeakersChanged(speakers, remoteRoomCount)

}
