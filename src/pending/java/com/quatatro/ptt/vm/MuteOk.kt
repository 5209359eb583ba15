package com.quatatro.ptt.vm

import android.util.Log

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.sync.withLock

internal suspend fun PttViewModel.muteOk(muteFailure: Ref.ObjectRef<Throwable?>): Boolean {
    val result = runCatching {
        pttMutex.withLock { liveKit.muteMic() }
    }
    // runCatching also catches cancellation, so it is rethrown; other failures are stored in
    // muteFailure and yield false.
    result.exceptionOrNull()?.let { e ->
        if (e is CancellationException) throw e
        muteFailure.element = e
        Log.w("PttViewModel", "[PttViewModel] onRelease: mute before floor release failed", e)
    }
    return result.isSuccess
}
