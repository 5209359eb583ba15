/*
 * Bridges an OkHttp callback to a suspended coroutine. A failure resumes it with the IOException.
 * A response resumes it with a closer for late cancellation. A response that arrives after the
 * coroutine stopped is closed at once.
 */
package com.quatatro.ptt.data.update

import java.io.IOException

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class AwaitResponseCallback internal constructor(
    private val continuation: CancellableContinuation<Response>,
) : Callback {
    override fun onFailure(call: Call, error: IOException) {
        if (continuation.isActive) continuation.resumeWithException(error)
    }

    override fun onResponse(call: Call, response: Response) {
        if (continuation.isActive) {
            // The response is closed if the coroutine is cancelled before it receives it.
            continuation.resume(response, ResponseCloser(response))
        } else {
            // No one will read this response, so closing it here frees its connection.
            response.close()
        }
    }
}
