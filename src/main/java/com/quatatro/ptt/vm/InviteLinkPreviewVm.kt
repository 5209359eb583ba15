package com.quatatro.ptt.vm

/** What an invite link shows before it is accepted. */
data class InviteLinkPreviewVm(
    val name: String,
    val isPublic: Boolean,
    val memberCount: Int,
    val inviterName: String,
    val note: String,
)
