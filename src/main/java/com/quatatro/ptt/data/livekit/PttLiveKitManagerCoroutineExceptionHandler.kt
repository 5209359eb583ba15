package com.quatatro.ptt.data.livekit

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Global LiveKit coroutine exception handler: uncaught coroutine exceptions are
 * logged here instead of being rethrown.
 */
class PttLiveKitManagerCoroutineExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    /**
     * The exception is only logged. It is not rethrown, so the app is not crashed from here.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("PttLiveKitManager", "[LiveKit-coro-exception] caught, B sprint 升 LiveKit 治本", exception)
    }
}
