/*
 * Turns a direct-call socket payload into a DirectCallEvent. It returns null when any of the five
 * required ids is blank. Missing optional fields get defaults built from the event name, the ids
 * or the current time.
 */
package com.quatatro.ptt.data

import com.quatatro.ptt.data.dto.DirectCallDto
import org.json.JSONObject

object DirectCallSocketEventParser {
    fun parse(eventName: String, payload: JSONObject): DirectCallEvent? {
        val data = payload.optJSONObject("data")
        // Call fields come from data.call when it exists, otherwise from the top-level payload
        // itself.
        val call = data?.optJSONObject("call") ?: payload

        val callId = call.optString("callId")
        if (callId.isBlank()) return null

        val conversationId = call.optString("conversationId")
        if (conversationId.isBlank()) return null

        val sourceGroupId = call.optString("sourceGroupId")
        if (sourceGroupId.isBlank()) return null

        val callerUserId = call.optString("callerUserId")
        if (callerUserId.isBlank()) return null

        val targetUserId = call.optString("targetUserId")
        if (targetUserId.isBlank()) return null

        // With no eventId, one is built from the event name, callId and ts; for example, "ring",
        // "c1" and 42 give "ring:c1:42". Names fall back to user ids, state falls back to
        // "ringing", and createdAt and expiresAt fall back to 0.
        return DirectCallEvent(
            eventId = payload.optString("eventId").ifBlank { "$eventName:$callId:${payload.optLong("ts", System.currentTimeMillis())}" },
            type = payload.optString("type").ifBlank { eventName },
            ts = payload.optLong("ts", System.currentTimeMillis()),
            call = DirectCallDto(
                callId = callId,
                conversationId = conversationId,
                sourceGroupId = sourceGroupId,
                callerUserId = callerUserId,
                targetUserId = targetUserId,
                callerName = call.optString("callerName").ifBlank { callerUserId },
                targetName = call.optString("targetName").ifBlank { targetUserId },
                state = call.optString("state").ifBlank { "ringing" },
                createdAt = call.optLong("createdAt", 0L),
                expiresAt = call.optLong("expiresAt", 0L)
            )
        )
    }
}
