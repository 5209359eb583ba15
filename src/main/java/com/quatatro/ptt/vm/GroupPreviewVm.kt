package com.quatatro.ptt.vm

/** What a scanned channel code shows before joining. */
data class GroupPreviewVm(
    val id: String,
    val name: String,
    val isPublic: Boolean,
    val memberCount: Int,
    val inviteCode: String?,
)
