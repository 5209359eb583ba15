/*
 * Declares the app's HTTP contract with its backend as a Retrofit interface. Each suspend method
 * maps one endpoint, with a path relative to the base URL of the Retrofit instance. It returns the
 * decoded response envelope, or throws when the call fails. @Body objects are serialized by the
 * configured converter, and @Path and @Query values are URL-encoded into the request line. Calls
 * cover phone and email sign-in, account and profile, groups and membership, invites, push-to-talk
 * floor control under two path schemes, recordings, direct calls and messages, and six email
 * methods accept an optional AuthRequestContext tag.
 */
package com.quatatro.ptt.data

import com.quatatro.ptt.data.dto.AcquireFloorEnvelope
import com.quatatro.ptt.data.dto.ActiveDirectCallEnvelope
import com.quatatro.ptt.data.dto.AddDeviceEnvelope
import com.quatatro.ptt.data.dto.AddDeviceRequestDto
import com.quatatro.ptt.data.dto.AppUpdateDto
import com.quatatro.ptt.data.dto.BackendVersionDto
import com.quatatro.ptt.data.dto.ChangeMemberRoleRequest
import com.quatatro.ptt.data.dto.CreateGroupRequest
import com.quatatro.ptt.data.dto.CreateInviteEnvelope
import com.quatatro.ptt.data.dto.CurrentSpeakerEnvelope
import com.quatatro.ptt.data.dto.DirectCallActionEnvelope
import com.quatatro.ptt.data.dto.DirectCallCreateEnvelope
import com.quatatro.ptt.data.dto.DirectCallRequest
import com.quatatro.ptt.data.dto.DirectCallVoiceReadinessEnvelope
import com.quatatro.ptt.data.dto.DissolveGroupRequest
import com.quatatro.ptt.data.dto.EmailChallenge
import com.quatatro.ptt.data.dto.EmailCode
import com.quatatro.ptt.data.dto.EmailDeleteRequest
import com.quatatro.ptt.data.dto.EmailDeletionProof
import com.quatatro.ptt.data.dto.EmailDeletionStatus
import com.quatatro.ptt.data.dto.EmailEnvelope
import com.quatatro.ptt.data.dto.EmailInitialPassword
import com.quatatro.ptt.data.dto.EmailLoginName
import com.quatatro.ptt.data.dto.EmailPassword
import com.quatatro.ptt.data.dto.EmailPolicies
import com.quatatro.ptt.data.dto.EmailProfile
import com.quatatro.ptt.data.dto.EmailReceipt
import com.quatatro.ptt.data.dto.EmailRecoveryRequest
import com.quatatro.ptt.data.dto.EmailRequest
import com.quatatro.ptt.data.dto.EmailSensitive
import com.quatatro.ptt.data.dto.EmailSession
import com.quatatro.ptt.data.dto.EmailSetPassword
import com.quatatro.ptt.data.dto.EmergencyEnvelope
import com.quatatro.ptt.data.dto.EmergencyRequest
import com.quatatro.ptt.data.dto.FloorAcquireV2Request
import com.quatatro.ptt.data.dto.FloorLeaseV2Request
import com.quatatro.ptt.data.dto.GroupDetailEnvelope
import com.quatatro.ptt.data.dto.GroupEnvelope
import com.quatatro.ptt.data.dto.GroupListEnvelope
import com.quatatro.ptt.data.dto.GroupMemberEnvelope
import com.quatatro.ptt.data.dto.GroupMembersEnvelope
import com.quatatro.ptt.data.dto.GroupPreviewEnvelope
import com.quatatro.ptt.data.dto.InviteLinkAcceptEnvelope
import com.quatatro.ptt.data.dto.InviteLinkAcceptRequest
import com.quatatro.ptt.data.dto.InviteLinkPreviewEnvelope
import com.quatatro.ptt.data.dto.InviteListEnvelope
import com.quatatro.ptt.data.dto.JoinByCodeEnvelope
import com.quatatro.ptt.data.dto.JoinByCodeRequest
import com.quatatro.ptt.data.dto.JoinPublicEnvelope
import com.quatatro.ptt.data.dto.JoinRequestBody
import com.quatatro.ptt.data.dto.JoinRequestListEnvelope
import com.quatatro.ptt.data.dto.JoinRequestResultEnvelope
import com.quatatro.ptt.data.dto.ListMessagesEnvelope
import com.quatatro.ptt.data.dto.ListenerTokenEnvelope
import com.quatatro.ptt.data.dto.LoginEnvelope
import com.quatatro.ptt.data.dto.LoginRequest
import com.quatatro.ptt.data.dto.LogoutRequest
import com.quatatro.ptt.data.dto.OkEnvelope
import com.quatatro.ptt.data.dto.OwnerExitEnvelope
import com.quatatro.ptt.data.dto.OwnerExitRequest
import com.quatatro.ptt.data.dto.RecordingListEnvelope
import com.quatatro.ptt.data.dto.RecordingPlaybackUrlEnvelope
import com.quatatro.ptt.data.dto.RefreshEnvelope
import com.quatatro.ptt.data.dto.RefreshRequest
import com.quatatro.ptt.data.dto.SearchGroupsEnvelope
import com.quatatro.ptt.data.dto.SendSmsEnvelope
import com.quatatro.ptt.data.dto.SendSmsRequest
import com.quatatro.ptt.data.dto.ShareLinkEnvelope
import com.quatatro.ptt.data.dto.SpeakerTokenV2Request
import com.quatatro.ptt.data.dto.TransferOwnerRequest
import com.quatatro.ptt.data.dto.UpdateMemberRemarkRequest
import com.quatatro.ptt.data.dto.UpdateUserProfileRequest
import com.quatatro.ptt.data.dto.UserProfileEnvelope
import com.quatatro.ptt.di.AuthRequestContext

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

interface ApiService {

    @POST("auth/sms/send")
    suspend fun sendSms(@Body req: SendSmsRequest): SendSmsEnvelope

    @POST("auth/login")
    suspend fun login(@Body req: LoginRequest): LoginEnvelope

    @POST("auth/v2/email/challenge")
    suspend fun emailChallenge(@Body req: EmailRequest): EmailEnvelope<EmailChallenge>

    @POST("auth/v2/email/authenticate")
    suspend fun emailAuthenticate(@Body req: EmailCode): EmailEnvelope<EmailSession>

    @POST("auth/v2/email/password")
    suspend fun emailSetPassword(
        @Body req: EmailSetPassword,
        @Tag context: AuthRequestContext? = null,
    ): EmailEnvelope<EmailSession>

    @POST("auth/v2/email/password/login")
    suspend fun emailPasswordLogin(@Body req: EmailPassword): EmailEnvelope<EmailSession>

    @POST("auth/v2/email/password/recovery/challenge")
    suspend fun emailRecoveryChallenge(@Body req: EmailRecoveryRequest): EmailEnvelope<EmailChallenge>

    /**
     * Recovery sends the same EmailSetPassword body as emailSetPassword, but to the recovery path
     * and without an AuthRequestContext tag.
     */
    @POST("auth/v2/email/password/recovery")
    suspend fun emailRecovery(@Body req: EmailSetPassword): EmailEnvelope<EmailSession>

    @POST("auth/v2/email/password/initial")
    suspend fun emailInitialPassword(
        @Body req: EmailInitialPassword,
        @Tag context: AuthRequestContext? = null,
    ): EmailEnvelope<EmailSession>

    @GET("auth/v2/email/capabilities")
    suspend fun emailPolicies(): EmailEnvelope<EmailPolicies>

    /**
     * These two target auth/v2/me with the generic EmailEnvelope. getUserProfile and
     * updateUserProfile further down hit auth/me with UserProfileEnvelope, while updateUserProfile
     * shares the same UpdateUserProfileRequest body as emailUpdateProfile.
     */
    @GET("auth/v2/me")
    suspend fun emailProfile(): EmailEnvelope<EmailProfile>

    @PATCH("auth/v2/me")
    suspend fun emailUpdateProfile(@Body req: UpdateUserProfileRequest): EmailEnvelope<EmailProfile>

    @HTTP(method = "DELETE", path = "auth/v2/me", hasBody = true)
    suspend fun emailDelete(
        @Body req: EmailDeleteRequest,
        @Tag context: AuthRequestContext? = null,
    ): EmailEnvelope<EmailDeletionStatus>

    /**
     * Deletion status is fetched with a POST that carries the EmailReceipt in the body, so the
     * receipt does not appear in the URL or query string.
     */
    @POST("auth/v2/deletion/status")
    suspend fun emailDeletionStatus(@Body req: EmailReceipt): EmailEnvelope<EmailDeletionStatus>

    @POST("auth/v2/email/sensitive/challenge")
    suspend fun emailSensitive(
        @Body req: EmailSensitive,
        @Tag context: AuthRequestContext? = null,
    ): EmailEnvelope<EmailChallenge>

    @POST("auth/v2/email/login-name")
    suspend fun emailSetLoginName(
        @Body req: EmailLoginName,
        @Tag context: AuthRequestContext? = null,
    ): EmailEnvelope<EmailLoginName>

    /**
     * Posts the same EmailCode body type as emailAuthenticate, but to the reauth path, and returns
     * an EmailDeletionProof instead of a session.
     */
    @POST("auth/v2/email/reauth/deletion")
    suspend fun emailDeletionProof(
        @Body req: EmailCode,
        @Tag context: AuthRequestContext? = null,
    ): EmailEnvelope<EmailDeletionProof>

    @POST("auth/refresh")
    suspend fun refresh(@Body req: RefreshRequest): RefreshEnvelope

    @POST("auth/logout")
    suspend fun logout(@Body req: LogoutRequest): OkEnvelope

    /**
     * A bodyless DELETE on auth/me, unlike emailDelete, which sends a request body to auth/v2/me.
     */
    @DELETE("auth/me")
    suspend fun deleteCurrentAccount(): OkEnvelope

    @POST("devices")
    suspend fun addDevice(@Body body: AddDeviceRequestDto): AddDeviceEnvelope

    @GET("version")
    suspend fun backendVersion(): BackendVersionDto

    /**
     * versionCode is appended as a query parameter, so 42 produces
     * app-updates/android?versionCode=42.
     */
    @GET("app-updates/android")
    suspend fun checkAndroidUpdate(@Query("versionCode") versionCode: Int): AppUpdateDto

    @GET("groups")
    suspend fun listGroups(): GroupListEnvelope

    @POST("groups")
    suspend fun createGroup(@Body req: CreateGroupRequest): GroupEnvelope

    @GET("groups/{id}")
    suspend fun getGroup(@Path("id") id: String): GroupDetailEnvelope

    /**
     * Takes a prebuilt okhttp3 RequestBody instead of a DTO, so the converter is bypassed and the
     * caller chooses the content type and encoding of the PATCH payload.
     */
    @PATCH("groups/{id}")
    suspend fun updateGroup(
        @Path("id") id: String,
        @Body req: RequestBody,
    ): GroupEnvelope

    @POST("groups/{id}/leave")
    suspend fun leaveGroup(@Path("id") id: String): OkEnvelope

    /**
     * Owner-exit and owner-transfer both return OwnerExitEnvelope and differ only in their path
     * and request body type.
     */
    @POST("groups/{id}/owner-exit")
    suspend fun ownerExit(@Path("id") id: String, @Body req: OwnerExitRequest): OwnerExitEnvelope

    @POST("groups/{id}/owner-transfer")
    suspend fun transferOwner(@Path("id") id: String, @Body req: TransferOwnerRequest): OwnerExitEnvelope

    @GET("groups/{id}/members")
    suspend fun getGroupMembers(@Path("id") id: String): GroupMembersEnvelope

    @PATCH("groups/{id}/members/{userId}/remark")
    suspend fun updateMemberRemark(
        @Path("id") id: String,
        @Path("userId") userId: String,
        @Body req: UpdateMemberRemarkRequest,
    ): GroupMemberEnvelope

    @PATCH("groups/{id}/members/{userId}/role")
    suspend fun changeMemberRole(
        @Path("id") id: String,
        @Path("userId") userId: String,
        @Body req: ChangeMemberRoleRequest,
    ): GroupMemberEnvelope

    /**
     * Removal is a bodyless DELETE on the member resource, answered with a plain OkEnvelope.
     */
    @DELETE("groups/{id}/members/{userId}")
    suspend fun removeMember(
        @Path("id") id: String,
        @Path("userId") userId: String,
    ): OkEnvelope

    @POST("groups/{id}/dissolve")
    suspend fun dissolveGroup(
        @Path("id") id: String,
        @Body req: DissolveGroupRequest,
    ): OkEnvelope

    /**
     * Retrofit percent-encodes reserved characters and spaces in q, so "fire team" goes out as
     * q=fire%20team.
     */
    @GET("groups/search")
    suspend fun searchPublicGroups(@Query("q") q: String): SearchGroupsEnvelope

    @POST("groups/{id}/join")
    suspend fun joinPublicGroup(@Path("id") id: String): JoinPublicEnvelope

    /**
     * Listing uses the plural join-requests segment, while approve, reject and create use the
     * singular join-request segment.
     */
    @GET("groups/{id}/join-requests")
    suspend fun listJoinRequests(@Path("id") id: String): JoinRequestListEnvelope

    @POST("groups/{id}/join-request/{reqId}/approve")
    suspend fun approveJoinRequest(
        @Path("id") id: String,
        @Path("reqId") reqId: String,
    ): OkEnvelope

    @POST("groups/{id}/join-request/{reqId}/reject")
    suspend fun rejectJoinRequest(
        @Path("id") id: String,
        @Path("reqId") reqId: String,
    ): OkEnvelope

    /**
     * Unlike joinPublicGroup, which posts no body to groups/{id}/join, this sends a
     * JoinRequestBody and returns a JoinRequestResultEnvelope.
     */
    @POST("groups/{id}/join-request")
    suspend fun createJoinRequest(
        @Path("id") id: String,
        @Body body: JoinRequestBody,
    ): JoinRequestResultEnvelope

    @GET("groups/{id}/invites")
    suspend fun listGroupInvites(@Path("id") id: String): InviteListEnvelope

    @POST("groups/{id}/invites")
    suspend fun createGroupInvite(@Path("id") id: String): CreateInviteEnvelope

    @POST("groups/{id}/share-link")
    suspend fun createShareLink(@Path("id") id: String): ShareLinkEnvelope

    @GET("groups/by-invite/{code}")
    suspend fun getGroupByInvite(@Path("code") code: String): GroupPreviewEnvelope

    @POST("groups/join-by-code")
    suspend fun joinByCode(@Body req: JoinByCodeRequest): JoinByCodeEnvelope

    /**
     * kind and value both go into the query string, so a preview is a plain GET such as
     * groups/invite-preview?kind=K&value=V. Accepting goes through acceptInviteLink with a request
     * body instead.
     */
    @GET("groups/invite-preview")
    suspend fun previewInviteLink(
        @Query("kind") kind: String,
        @Query("value") value: String,
    ): InviteLinkPreviewEnvelope

    @POST("groups/invite-accept")
    suspend fun acceptInviteLink(@Body request: InviteLinkAcceptRequest): InviteLinkAcceptEnvelope

    /**
     * First floor-control scheme, keyed by groupId and sending no request bodies; Retrofit sends
     * these POSTs with an empty body. The v2 methods below key on conversationId and can pass
     * lease bodies.
     */
    @POST("ptt/floor/{groupId}/acquire")
    suspend fun acquireFloor(@Path("groupId") groupId: String): AcquireFloorEnvelope

    @POST("ptt/floor/{groupId}/release")
    suspend fun releaseFloor(@Path("groupId") groupId: String): OkEnvelope

    @POST("ptt/floor/{groupId}/heartbeat")
    suspend fun heartbeatFloor(@Path("groupId") groupId: String): OkEnvelope

    @POST("ptt/floor/{groupId}/listener-token")
    suspend fun listenerToken(@Path("groupId") groupId: String): ListenerTokenEnvelope

    @GET("ptt/floor/{groupId}")
    suspend fun currentSpeaker(@Path("groupId") groupId: String): CurrentSpeakerEnvelope

    /**
     * The body defaults to EmergencyRequest(), so callers may pass only the group id and a
     * serialized EmergencyRequest is still sent.
     */
    @POST("groups/{id}/emergency")
    suspend fun emergency(
        @Path("id") id: String,
        @Body req: EmergencyRequest = EmergencyRequest(),
    ): EmergencyEnvelope

    /**
     * A null groupId makes Retrofit omit the query parameter, giving plain recording/list. A value
     * yields recording/list?groupId=G.
     */
    @GET("recording/list")
    suspend fun listRecordings(
        @Query("groupId") groupId: String?,
    ): RecordingListEnvelope

    @GET("recording/{id}/playback-url")
    suspend fun getPlaybackUrl(@Path("id") id: String?): RecordingPlaybackUrlEnvelope

    @POST("direct-calls")
    suspend fun createDirectCall(@Body body: DirectCallRequest): DirectCallCreateEnvelope

    @GET("direct-calls/active")
    suspend fun activeDirectCall(): ActiveDirectCallEnvelope

    @POST("direct-calls/{callId}/accept")
    suspend fun acceptDirectCall(@Path("callId") callId: String): DirectCallActionEnvelope

    @POST("direct-calls/{callId}/reject")
    suspend fun rejectDirectCall(@Path("callId") callId: String): DirectCallActionEnvelope

    @POST("direct-calls/{callId}/cancel")
    suspend fun cancelDirectCall(@Path("callId") callId: String): DirectCallActionEnvelope

    @POST("direct-calls/{callId}/end")
    suspend fun endDirectCall(@Path("callId") callId: String): DirectCallActionEnvelope

    @POST("direct-calls/{callId}/timeout")
    suspend fun timeoutDirectCall(@Path("callId") callId: String): DirectCallActionEnvelope

    /**
     * The only GET among the per-call direct-call endpoints; accept, reject, cancel, end and
     * timeout are POSTs on sibling paths of the same callId.
     */
    @GET("direct-calls/{callId}/voice-readiness")
    suspend fun directCallVoiceReadiness(@Path("callId") callId: String): DirectCallVoiceReadinessEnvelope

    @GET("auth/me")
    suspend fun getUserProfile(): UserProfileEnvelope

    @PATCH("auth/me")
    suspend fun updateUserProfile(@Body req: UpdateUserProfileRequest): UserProfileEnvelope

    /**
     * v2 acquire returns the same AcquireFloorEnvelope type as the v1 acquireFloor, so both
     * schemes decode into one response shape.
     */
    @POST("ptt/v2/floor/{conversationId}/acquire")
    suspend fun acquireFloorV2(
        @Path("conversationId") conversationId: String,
        @Body body: FloorAcquireV2Request,
    ): AcquireFloorEnvelope

    @POST("ptt/v2/floor/{conversationId}/release")
    suspend fun releaseFloorV2(
        @Path("conversationId") conversationId: String,
        @Body body: FloorLeaseV2Request,
    ): OkEnvelope

    /**
     * heartbeatFloorV2 and releaseFloorV2 each have two overloads on the same path. This one sends
     * a FloorLeaseV2Request body, and the one further down sends none. Kotlin picks the overload
     * by argument count, and Retrofit parses each as a separate method.
     */
    @POST("ptt/v2/floor/{conversationId}/heartbeat")
    suspend fun heartbeatFloorV2(
        @Path("conversationId") conversationId: String,
        @Body body: FloorLeaseV2Request,
    ): OkEnvelope

    /**
     * Bodyless overload: Retrofit sends the POST with an empty body, so no lease fields reach the
     * server.
     */
    @POST("ptt/v2/floor/{conversationId}/heartbeat")
    suspend fun heartbeatFloorV2(
        @Path("conversationId") conversationId: String,
    ): OkEnvelope

    @POST("ptt/v2/floor/{conversationId}/release")
    suspend fun releaseFloorV2(
        @Path("conversationId") conversationId: String,
    ): OkEnvelope

    /**
     * Posts a SpeakerTokenV2Request and returns the speaker token in ListenerTokenEnvelope, the
     * same type returned by the v1 listenerToken call.
     */
    @POST("ptt/v2/floor/{conversationId}/livekit-token")
    suspend fun speakerToken(
        @Path("conversationId") conversationId: String,
        @Body body: SpeakerTokenV2Request,
    ): ListenerTokenEnvelope

    @GET("ptt/v2/floor/{conversationId}")
    suspend fun currentSpeakerV2(
        @Path("conversationId") conversationId: String,
    ): CurrentSpeakerEnvelope

    /**
     * Both query parameters are non-null, so every request carries conversationId and scope, as in
     * messages?conversationId=C&scope=S.
     */
    @GET("messages")
    suspend fun listMessages(
        @Query("conversationId") conversationId: String,
        @Query("scope") scope: String,
    ): ListMessagesEnvelope
}
