/*
 * Wraps the ApiService calls for channels (groups), membership, invites, join requests, direct
 * calls, emergencies and ownership in suspend functions, each unwrapping the response envelope's
 * data payload. Most methods forward one call and return one field of that payload. The three
 * update methods build raw JSON bodies by hand so that they control exactly which keys are sent
 * and can write an explicit JSON null. The code-based, invite-link and public join flows all map
 * their responses into JoinChannelResult, carrying the group id, pending flag and join request id.
 * The only state is the injected api, so calls have no required order, and nothing here catches
 * exceptions thrown by the api.
 */
package com.quatatro.ptt.data

import com.quatatro.ptt.data.dto.ActiveDirectCallDto
import com.quatatro.ptt.data.dto.ChangeMemberRoleRequest
import com.quatatro.ptt.data.dto.CreateGroupRequest
import com.quatatro.ptt.data.dto.DirectCallCreateData
import com.quatatro.ptt.data.dto.DirectCallDto
import com.quatatro.ptt.data.dto.DirectCallRequest
import com.quatatro.ptt.data.dto.DirectCallVoiceReadinessDto
import com.quatatro.ptt.data.dto.DissolveGroupRequest
import com.quatatro.ptt.data.dto.EmergencyData
import com.quatatro.ptt.data.dto.EmergencyLocationDto
import com.quatatro.ptt.data.dto.EmergencyRequest
import com.quatatro.ptt.data.dto.GroupDetailData
import com.quatatro.ptt.data.dto.GroupDto
import com.quatatro.ptt.data.dto.GroupMemberDto
import com.quatatro.ptt.data.dto.GroupPreviewData
import com.quatatro.ptt.data.dto.InviteDto
import com.quatatro.ptt.data.dto.InviteLinkAcceptRequest
import com.quatatro.ptt.data.dto.InviteLinkPreviewData
import com.quatatro.ptt.data.dto.JoinByCodeRequest
import com.quatatro.ptt.data.dto.JoinRequestBody
import com.quatatro.ptt.data.dto.JoinRequestItemDto
import com.quatatro.ptt.data.dto.JoinRequestResultData
import com.quatatro.ptt.data.dto.OwnerExitData
import com.quatatro.ptt.data.dto.OwnerExitRequest
import com.quatatro.ptt.data.dto.ShareLinkData
import com.quatatro.ptt.data.dto.TransferOwnerRequest
import com.quatatro.ptt.data.dto.UpdateMemberRemarkRequest
import com.quatatro.ptt.data.location.EmergencyLocationSnapshot
import com.quatatro.ptt.navigation.PendingInvite

import javax.inject.Inject
import javax.inject.Singleton

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class GroupRepository @Inject constructor(private val api: ApiService) {
    /**
     * Returns only the groups list from the response's data, not the envelope.
     */
    suspend fun listMyGroups(): List<GroupDto> = api.listGroups().data.groups
    suspend fun getDetail(id: String): GroupDetailData = api.getGroup(id).data

    /**
     * The body is a hand-built string rather than a DTO, and it carries only this one key; seconds
     * = 30 sends {"transmitProtectionSeconds":30}, while seconds = null sends
     * {"transmitProtectionSeconds":null} with an explicit JSON null.
     */
    suspend fun updateTransmitProtection(id: String, seconds: Int?): GroupDto {
        val secLiteral = seconds?.toString() ?: "null"
        val body = """{"transmitProtectionSeconds":$secLiteral}"""
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        return api.updateGroup(id, body).data
    }

    /**
     * Both emergency keys are always sent together, and maxSeconds is first normalized; for
     * example, enabled = true and maxSeconds = 90 send
     * {"emergencyEnabled":true,"emergencyMaxSeconds":60}.
     */
    suspend fun updateEmergencyPolicy(id: String, enabled: Boolean, maxSeconds: Int): GroupDto =
        api.updateGroup(id, """{"emergencyEnabled":$enabled,"emergencyMaxSeconds":${maxSeconds.channelEmergencyMaxSeconds()}}"""
            .toRequestBody("application/json; charset=utf-8".toMediaType())).data

    /**
     * Sends a partial update: name, isPublic and transmitProtectionSeconds are always written, but
     * the emergency, join and direct-call keys are added only when their matching *Changed flag is
     * true, so policies left unchanged are absent from the body.
     */
    suspend fun updateChannelSettings(
        id: String,
        name: String,
        isPublic: Boolean,
        transmitProtectionSeconds: Int?,
        emergencyEnabled: Boolean,
        emergencyMaxSeconds: Int,
        emergencyPolicyChanged: Boolean,
        joinPolicy: String?,
        joinPolicyChanged: Boolean,
        directCallPolicy: String?,
        directCallPolicyChanged: Boolean
    ): GroupDto {
        // Any value other than exactly "approval", including null, is sent as "open".
        val normalizedJoinPolicy = if (joinPolicy == "approval") "approval" else "open"
        // The three recognized policies pass through unchanged, and null or any other string
        // becomes "admins_only".
        val normalizedDirectCallPolicy = when (directCallPolicy) {
            "all_members", "admins_only", "disabled" -> directCallPolicy
            else -> "admins_only"
        }
        val secLiteral = transmitProtectionSeconds?.toString() ?: "null"
        val fields = buildList {
            // The name is the only free text placed inside quotes, so it alone is escaped; a name
            // Team "A" is written as "Team \"A\"".
            add("\"name\":\"${name.escapeJsonString()}\"")
            add("\"isPublic\":$isPublic")
            add("\"transmitProtectionSeconds\":$secLiteral")
            // emergencyEnabled and emergencyMaxSeconds go in as a pair, never one without the
            // other.
            if (emergencyPolicyChanged) {
                add("\"emergencyEnabled\":$emergencyEnabled")
                add("\"emergencyMaxSeconds\":${emergencyMaxSeconds.channelEmergencyMaxSeconds()}")
            }
            if (joinPolicyChanged) {
                add("\"joinPolicy\":\"$normalizedJoinPolicy\"")
            }
            if (directCallPolicyChanged) {
                add("\"directCallPolicy\":\"$normalizedDirectCallPolicy\"")
            }
        }
        // With name "Ops", isPublic true, null seconds and all flags false, this yields
        // {"name":"Ops","isPublic":true,"transmitProtectionSeconds":null}.
        val body = "{${fields.joinToString(",")}}"
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        return api.updateGroup(id, body).data
    }

    suspend fun listMembers(id: String): List<GroupMemberDto> = api.getGroupMembers(id).data.members
    /**
     * Unlike updateChannelSettings, the join policy here is forwarded only when it is "approval";
     * "open", the default, or any other string is sent as null.
     */
    suspend fun create(
        name: String,
        isPublic: Boolean,
        transmitProtectionSeconds: Int?,
        joinPolicy: String = "open"
    ): GroupDto = api.createGroup(
        CreateGroupRequest(
            name,
            isPublic,
            transmitProtectionSeconds,
            joinPolicy = if (joinPolicy == "approval") "approval" else null
        )
    ).data
    /**
     * Keeps only the group id and drops the pending flag and join request id; callers that must
     * know whether the join awaits approval use joinByCodeResult.
     */
    suspend fun joinByCode(code: String): String = joinByCodeResult(code).groupId
    suspend fun joinByCodeResult(code: String): JoinChannelResult {
        val data = api.joinByCode(JoinByCodeRequest(code)).data
        return JoinChannelResult(data.groupId, data.pending, data.joinRequestId)
    }
    suspend fun getGroupByInvite(code: String): GroupPreviewData = api.getGroupByInvite(code).data
    /**
     * The invite's kind is sent as its wire value together with the raw value, the same pair that
     * acceptInviteLink sends.
     */
    suspend fun previewInviteLink(invite: PendingInvite): InviteLinkPreviewData =
        api.previewInviteLink(invite.kind.wireValue, invite.value).data
    suspend fun acceptInviteLink(invite: PendingInvite): JoinChannelResult {
        val data = api.acceptInviteLink(InviteLinkAcceptRequest(invite.kind.wireValue, invite.value)).data
        return JoinChannelResult(data.groupId, data.pending, data.joinRequestId)
    }
    suspend fun searchPublicGroups(q: String): List<GroupDto> = api.searchPublicGroups(q).data.groups
    /**
     * Like joinByCode, this drops the pending state and returns just the group id from
     * joinPublicResult.
     */
    suspend fun joinPublic(id: String): String = joinPublicResult(id).groupId
    suspend fun joinPublicResult(id: String): JoinChannelResult {
        val data = api.joinPublicGroup(id).data
        return JoinChannelResult(data.groupId, data.pending, data.joinRequestId)
    }
    suspend fun listGroupInvites(groupId: String): List<InviteDto> = api.listGroupInvites(groupId).data.invites
    suspend fun createGroupInvite(groupId: String): InviteDto = api.createGroupInvite(groupId).data
    suspend fun changeMemberRole(groupId: String, userId: String, role: String): GroupMemberDto =
        api.changeMemberRole(groupId, userId, ChangeMemberRoleRequest(role)).data.member
    suspend fun updateMemberRemark(groupId: String, userId: String, remark: String?): GroupMemberDto =
        api.updateMemberRemark(groupId, userId, UpdateMemberRemarkRequest(remark)).data.member
    /**
     * Any response body is ignored, so success is signalled only by the call returning without
     * throwing.
     */
    suspend fun removeMember(groupId: String, userId: String) { api.removeMember(groupId, userId) }
    suspend fun createDirectCall(sourceGroupId: String, targetUserId: String): DirectCallCreateData =
        api.createDirectCall(DirectCallRequest(sourceGroupId, targetUserId)).data
    suspend fun acceptDirectCall(callId: String): DirectCallDto =
        api.acceptDirectCall(callId).data.call
    suspend fun rejectDirectCall(callId: String): DirectCallDto =
        api.rejectDirectCall(callId).data.call
    suspend fun cancelDirectCall(callId: String): DirectCallDto =
        api.cancelDirectCall(callId).data.call
    suspend fun timeoutDirectCall(callId: String): DirectCallDto =
        api.timeoutDirectCall(callId).data.call
    suspend fun endDirectCall(callId: String): DirectCallDto =
        api.endDirectCall(callId).data.call
    /**
     * Returns null when the response reports no active direct call.
     */
    suspend fun activeDirectCall(): ActiveDirectCallDto? =
        api.activeDirectCall().data.active
    suspend fun directCallVoiceReadiness(callId: String): DirectCallVoiceReadinessDto =
        api.directCallVoiceReadiness(callId).data
    suspend fun leave(id: String) { api.leaveGroup(id) }
    /**
     * The location is optional, and when none is given the request is built with a null location.
     */
    suspend fun emergency(id: String, location: EmergencyLocationSnapshot? = null): EmergencyData =
        api.emergency(id, EmergencyRequest(location?.toDto())).data
    suspend fun ownerExit(id: String, transferToUserId: String?): OwnerExitData =
        api.ownerExit(id, OwnerExitRequest(transferToUserId)).data
    /**
     * The request always sets its single flag to true, and the response is ignored.
     */
    suspend fun dissolve(id: String) {
        api.dissolveGroup(id, DissolveGroupRequest(true))
    }
    suspend fun transferOwner(id: String, transferToUserId: String): OwnerExitData =
        api.transferOwner(id, TransferOwnerRequest(transferToUserId)).data
    suspend fun createShareLink(groupId: String): ShareLinkData = api.createShareLink(groupId).data
    suspend fun createJoinRequest(token: String): JoinRequestResultData =
        api.createJoinRequest("", JoinRequestBody(token)).data
    suspend fun listJoinRequests(groupId: String): List<JoinRequestItemDto> =
        api.listJoinRequests(groupId).data.requests
    suspend fun approveJoinRequest(groupId: String, reqId: String) { api.approveJoinRequest(groupId, reqId) }
    suspend fun rejectJoinRequest(groupId: String, reqId: String) { api.rejectJoinRequest(groupId, reqId) }
    /**
     * Each check fetches the whole group detail through getDetail and scans its members, so every
     * call costs a full detail request, with nothing cached between calls.
     */
    suspend fun isMember(id: String, userId: String): Boolean =
        getDetail(id).members.any { it.userId == userId }

    /**
     * Works character by character, replacing backslash, double quote, newline, carriage return
     * and tab with their two-character JSON escapes and copying every other character unchanged.
     */
    private fun String.escapeJsonString(): String = buildString {
        this@escapeJsonString.forEach { ch ->
            when (ch) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> append(ch)
            }
        }
    }

    // Only 60 or 120 seconds are sent; anything other than 120 becomes 60.
    private fun Int.channelEmergencyMaxSeconds(): Int =
        if (this == 120) 120 else 60

    /**
     * Copies latitude, longitude, accuracy and capture time one to one into the request DTO.
     */
    private fun EmergencyLocationSnapshot.toDto(): EmergencyLocationDto = EmergencyLocationDto(
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        capturedAt = capturedAt
    )
}
