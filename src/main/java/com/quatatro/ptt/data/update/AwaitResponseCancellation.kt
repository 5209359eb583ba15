package com.quatatro.ptt.data.update

import okhttp3.Call

/** Cancels the in-flight call when the awaiting coroutine is cancelled. */
internal class AwaitResponseCancellation(private val call: Call) : (Throwable?) -> Unit {
    /**
     * The error is ignored; every invocation cancels the call.
     */
    override fun invoke(error: Throwable?) {
        call.cancel()
    }
}
