package com.quatatro.ptt.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel

import com.quatatro.ptt.data.GroupRepository
import com.quatatro.ptt.data.dto.JoinRequestItemDto
import com.quatatro.ptt.data.dto.ShareLinkData

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

/**
 * Share links and join-request review for one group. Each call goes straight to the repository;
 * errors reach the caller, which shows them.
 */
@HiltViewModel
class GroupShareViewModel @Inject constructor(
    application: Application,
    private val repo: GroupRepository,
) : AndroidViewModel(application) {

    suspend fun listJoinRequests(groupId: String): List<JoinRequestItemDto> = repo.listJoinRequests(groupId)

    suspend fun approveJoinRequest(groupId: String, requestId: String) = repo.approveJoinRequest(groupId, requestId)

    suspend fun rejectJoinRequest(groupId: String, requestId: String) = repo.rejectJoinRequest(groupId, requestId)

    suspend fun createShareLink(groupId: String): ShareLinkData = repo.createShareLink(groupId)
}
