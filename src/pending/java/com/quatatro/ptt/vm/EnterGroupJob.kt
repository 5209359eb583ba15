package com.quatatro.ptt.vm

import android.app.Application

import com.quatatro.ptt.data.auth.TokenCache
import com.quatatro.ptt.data.auth.isExplicitMembershipRejection

import kotlinx.coroutines.withTimeout

internal suspend fun enterGroupJob(
    viewModel: PttViewModel,
    previousGroupId: String?,
    groupId: String,
    surfaceConnecting: Boolean,
) {
    // Rejoining the same group skips the leave. Switching groups leaves first, without
    // reconnecting to the old room.
    if (previousGroupId != null && previousGroupId != groupId) {
        viewModel.leaveInternal(allowReconnect = false)
    }
    viewModel.groupId = groupId
    // Local PTT and UI state are reset before the token fetch, so no press carries over into the
    // new group.
    viewModel._localPttActive.value = false
    viewModel._state.value = PttUiState.Listening
    try {
        val token = viewModel.repo.speakerToken(groupId)
        // The 12-second limit covers only the connect, not the token fetch. A timeout throws, so
        // it lands in the catch and shows Failed.
        withTimeout(12_000) {
            connectWithToken(viewModel, surfaceConnecting, token, groupId)
        }
    } catch (e: Exception) {
        // The remembered room id is cleared only when membership is explicitly rejected.
        if (isExplicitMembershipRejection(e)) {
            TokenCache.clearLastRoomId(viewModel.getApplication<Application>())
        }
        viewModel._state.value = PttUiState.Failed("进入频道失败，请重试")
    }
}
