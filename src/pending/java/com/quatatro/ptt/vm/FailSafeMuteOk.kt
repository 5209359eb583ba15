package com.quatatro.ptt.vm

import android.util.Log

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.sync.withLock

internal suspend fun failSafeMuteOk(
    viewModel: PttViewModel,
    muteFailure: Ref.ObjectRef<Throwable?>,
    reason: String,
): Boolean {
    // The mic mutex serializes this mute with unmute calls.
    return runCatching {
        viewModel.pttMutex.withLock {
            viewModel.liveKit.muteMic()
        }
    }.onFailure { error ->
        if (error is CancellationException) throw error
        muteFailure.element = error
        Log.w("PttViewModel", "[PttViewModel] fail-safe mute failed reason=$reason", error)
    }.isSuccess
}
