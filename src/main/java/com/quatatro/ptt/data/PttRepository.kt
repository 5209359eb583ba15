/*
 * Every call returns only the `data` payload of the response. The group acquire, heartbeat,
 * release and current-speaker calls catch any throwable and rethrow it unless it reads as a 404 or
 * 405. In that case they repeat the same call on the legacy endpoint. Direct-conversation calls go
 * to v2 only and add callId and leaseId to the request just when both are non-null. Apart from the
 * injected service, the class holds only two prebuilt acquire bodies.
 */
package com.quatatro.ptt.data

import com.quatatro.ptt.data.dto.AcquireFloorData
import com.quatatro.ptt.data.dto.FloorAcquireV2Request
import com.quatatro.ptt.data.dto.FloorLeaseV2Request
import com.quatatro.ptt.data.dto.LogoutRequest
import com.quatatro.ptt.data.dto.OkData
import com.quatatro.ptt.data.dto.SpeakerTokenV2Request
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.HttpException

/**
 * Floor, token and logout calls over [ApiService]. Group floor calls try the
 * v2 endpoints first and fall back to the legacy ones when v2 is missing.
 */
@Singleton
class PttRepository @Inject constructor(
    private val api: ApiService,
) {
    /**
     * These bodies are built once and reused for every acquire that carries no call or lease
     * fields.
     */
    private val groupAcquireBody = FloorAcquireV2Request(conversationType = "group")
    private val directAcquireBody = FloorAcquireV2Request(conversationType = "direct")

    suspend fun acquire(groupId: String): AcquireFloorData =
        try {
            api.acquireFloorV2(groupId, groupAcquireBody).data
        } catch (e: Throwable) {
            // Other failures are rethrown unchanged, so only a missing or disallowed v2 route
            // leads to a second request.
            if (!e.shouldFallbackToLegacy()) throw e
            api.acquireFloor(groupId).data
        }

    suspend fun heartbeat(groupId: String): OkData =
        try {
            api.heartbeatFloorV2(groupId).data
        } catch (e: Throwable) {
            if (!e.shouldFallbackToLegacy()) throw e
            api.heartbeatFloor(groupId).data
        }

    suspend fun release(groupId: String): OkData =
        try {
            api.releaseFloorV2(groupId).data
        } catch (e: Throwable) {
            if (!e.shouldFallbackToLegacy()) throw e
            api.releaseFloor(groupId).data
        }

    suspend fun currentSpeaker(groupId: String): String? =
        try {
            api.currentSpeakerV2(groupId).data.speakerId
        } catch (e: Throwable) {
            if (!e.shouldFallbackToLegacy()) throw e
            api.currentSpeaker(groupId).data.speakerId
        }

    suspend fun acquireDirect(
        conversationId: String,
        callId: String? = null,
        leaseId: String? = null,
    ): AcquireFloorData {
        // One id alone is ignored. For example, callId "c1" with leaseId null still sends the
        // shared body with no lease fields.
        val req = if (callId == null || leaseId == null) {
            directAcquireBody
        } else {
            FloorAcquireV2Request(conversationType = "direct", callId = callId, leaseId = leaseId)
        }
        // There is no legacy fallback here, so a 404 from v2 reaches the caller.
        return api.acquireFloorV2(conversationId, req).data
    }

    suspend fun heartbeatDirect(
        conversationId: String,
        callId: String? = null,
        leaseId: String? = null,
    ): OkData =
        if (callId != null && leaseId != null) {
            // The lease pair goes in the body only when both ids are present. Otherwise the
            // no-body overload is used.
            api.heartbeatFloorV2(conversationId, FloorLeaseV2Request(callId, leaseId)).data
        } else {
            api.heartbeatFloorV2(conversationId).data
        }

    suspend fun releaseDirect(
        conversationId: String,
        callId: String? = null,
        leaseId: String? = null,
    ): OkData =
        if (callId != null && leaseId != null) {
            api.releaseFloorV2(conversationId, FloorLeaseV2Request(callId, leaseId)).data
        } else {
            api.releaseFloorV2(conversationId).data
        }

    suspend fun currentSpeakerDirect(conversationId: String): String? =
        api.currentSpeakerV2(conversationId).data.speakerId

    suspend fun listenerToken(groupId: String): String =
        api.listenerToken(groupId).data.token

    /**
     * The body is always sent, even when callId is null.
     */
    suspend fun speakerToken(conversationId: String, callId: String? = null): String =
        api.speakerToken(conversationId, SpeakerTokenV2Request(callId = callId)).data.token

    /** Best-effort server-side revocation; failures are swallowed. */
    suspend fun logout(refreshToken: String) {
        runCatching { api.logout(LogoutRequest(refreshToken)) }
    }

    private fun Throwable.shouldFallbackToLegacy(): Boolean {
        // The code is null for errors that are not HTTP errors, so the check then falls back to
        // the message text.
        val code = (this as? HttpException)?.code()
        if (code == 404 || code == 405) return true
        val message = message.orEmpty()
        // Matching is by substring, so a message such as "HTTP 404 Not Found" qualifies, as does
        // any message that happens to contain those digits.
        return message.contains("404") || message.contains("405")
    }
}
