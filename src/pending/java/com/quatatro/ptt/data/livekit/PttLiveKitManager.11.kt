package com.quatatro.ptt.data.livekit

import android.util.Log
import com.quatatro.ptt.data.PttRepository
import io.livekit.android.room.Room
import io.livekit.android.room.participant.DataPublishReliability
import io.livekit.android.room.participant.Participant
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import livekit.org.webrtc.EglBase

@Singleton
class PttLiveKitManager @Inject constructor(private val pttRepository: PttRepository) {
    private var room: Room? = null
    private var lastConnectToken: String? = null
    private var activeRoomGroupId: String? = null
    private var foregroundRecoveryTokenProvider: (suspend () -> String?)? = null
    private var directCallVoiceIsolation = false
    private var serviceRestoreJob: Job? = null
    /**
     * SupervisorJob keeps one failed restore from cancelling the shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    companion object {
        private const val TAG = "PttLiveKitManager"
        private const val RELIABLE_DATA_PUBLISH_TIMEOUT_MS = 3_000L

        @Volatile
        private var instance: PttLiveKitManager? = null

        internal var processEglBaseFactoryForTest: (() -> EglBase)? = null

        fun current(): PttLiveKitManager? = instance
    }

    private suspend fun publishReliableDataBounded(
        currentRoom: Room,
        payload: ByteArray,
        reason: String
    ): Boolean {
        // A null result here only means the 3 s timeout elapsed, because runCatching turns a
        // thrown publish into a failed Result.
        val publishResult = withTimeoutOrNull(RELIABLE_DATA_PUBLISH_TIMEOUT_MS) {
            runCatching { currentRoom.localParticipant.publishData(payload, DataPublishReliability.RELIABLE) }
        }
        if (publishResult == null) {
            Log.w(TAG, "[ReliableDataProbe] publish timed out reason=$reason timeoutMs=$RELIABLE_DATA_PUBLISH_TIMEOUT_MS")
            return false
        }
        publishResult.exceptionOrNull()?.let { error ->
            Log.w(TAG, "[ReliableDataProbe] publish failed reason=$reason: ${error.message}")
        }
        return publishResult.isSuccess
    }

    // Prefers a fresh token from the foreground provider, then a speaker token for the
    // active group, and falls back to the last token used to connect.
    internal suspend fun resolveRecoveryToken(): String? {
        // A provider that throws or returns a blank token is treated as having no token, and the
        // speaker-token path is tried next.
        runCatching { foregroundRecoveryTokenProvider?.invoke() }
            .getOrElse { error ->
                Log.w(TAG, "[NetSwitch] fresh recovery token failed: ${error.message}")
                null
            }
            ?.takeIf { it.isNotBlank() }
            ?.let { token ->
                lastConnectToken = token
                return token
            }

        val groupId = activeRoomGroupId
        // With no active group there is no speaker token to fetch, so the last connect token is
        // reused as is.
        if (groupId.isNullOrBlank()) return lastConnectToken
        return runCatching { pttRepository.speakerToken(groupId) }
            .onSuccess {
                Log.d(TAG, "[NetSwitch] resolved application-scoped recovery token groupId=$groupId")
            }
            .onFailure { error ->
                Log.w(TAG, "[NetSwitch] application-scoped recovery token failed groupId=$groupId: ${error.message}")
            }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { token ->
                lastConnectToken = token
                token
            }
            ?: lastConnectToken
    }

    internal suspend fun reconnectActiveRoom(token: String, surfaceReconnect: Boolean) {
        val groupId = activeRoomGroupId
        // With no active group the reconnect joins as a listener.
        if (groupId.isNullOrBlank()) {
            connectAsListener(token, surfaceConnecting = surfaceReconnect)
            return
        }
        connectAsSpeaker(token, groupId, surfaceConnecting = surfaceReconnect)
        Log.d(TAG, "[NetSwitch] restored active speaker room groupId=$groupId after recovery reconnect")
    }

    fun restoreRememberedRoomFromService(groupId: String, isAuthorized: () -> Boolean = { true }) {
        val targetGroupId = groupId.takeIf { it.isNotBlank() } ?: return
        if (!isAuthorized()) return
        if (directCallVoiceIsolation) {
            Log.d(TAG, "[DirectCallIsolation] skip service restore groupId=$targetGroupId")
            return
        }
        // If the room is already usable for this group, only the keep-alives are restarted and no
        // reconnect is made.
        if (isRoomReadyForPtt(targetGroupId)) {
            startRoomKeepAlive()
            startDataChannelKeepAlive()
            Log.d(TAG, "[ServiceRestore] already active groupId=$targetGroupId")
            return
        }
        // Only one restore runs at a time, so repeated service calls during a slow connect return
        // here instead of starting parallel connects.
        if (serviceRestoreJob?.isActive == true) {
            Log.d(TAG, "[ServiceRestore] restore already running groupId=$targetGroupId")
            return
        }
        serviceRestoreJob = scope.launch {
            try {
                // Authorization is checked again after every suspending step because it can be
                // revoked while the token fetch or connect is running.
                if (!isAuthorized()) return@launch
                val token = pttRepository.speakerToken(targetGroupId)
                if (!isAuthorized()) return@launch
                connectAsSpeaker(token, targetGroupId, surfaceConnecting = false)
                if (!isAuthorized()) return@launch
                if (isRoomReadyForPtt(targetGroupId)) {
                    Log.d(TAG, "[ServiceRestore] connected groupId=$targetGroupId")
                } else {
                    Log.w(TAG, "[ServiceRestore] connect returned but room is not PTT-ready groupId=$targetGroupId")
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so cancelling the restore job still stops it instead of
                // being logged as a failure by the Throwable catch below.
                throw error
            } catch (t: Throwable) {
                Log.w(TAG, "[ServiceRestore] failed groupId=$targetGroupId: ${t.message}")
            }
        }
    }

    private fun isLocalDataPayloadSender(
        senderParticipant: Participant?,
        payloadIdentity: String?
    ): Boolean {
        val localIdentity = room?.localParticipant?.let { participantIdentityValue(it) }
        // Without a local identity nothing counts as local, so a null sender and null payload
        // identity cannot match by accident.
        if (localIdentity.isNullOrBlank()) return false
        val resolvedSender = senderParticipant?.let { participantIdentityValue(it) }
        // Either the resolved sender or the identity carried in the payload is enough to mark the
        // data as our own.
        return resolvedSender == localIdentity || payloadIdentity == localIdentity
    }
}
