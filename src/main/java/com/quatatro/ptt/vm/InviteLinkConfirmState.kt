package com.quatatro.ptt.vm

import com.quatatro.ptt.navigation.PendingInvite

/**
 * Preview and accept of an invite link. Every state but Idle keeps the invite it is about;
 * invitationUnavailable marks an invite the server no longer honours (code 1207).
 */
sealed interface InviteLinkConfirmState {
    data object Idle : InviteLinkConfirmState
    data class Loading(val invite: PendingInvite) : InviteLinkConfirmState
    data class Ready(val invite: PendingInvite, val preview: InviteLinkPreviewVm) : InviteLinkConfirmState
    data class Joining(val invite: PendingInvite, val preview: InviteLinkPreviewVm) : InviteLinkConfirmState
    data class Error(
        val invite: PendingInvite,
        val message: String,
        val invitationUnavailable: Boolean,
    ) : InviteLinkConfirmState
}
