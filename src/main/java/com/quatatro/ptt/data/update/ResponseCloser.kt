/*
 * Closes the held response when invoked and ignores the Throwable it is given.
 */
package com.quatatro.ptt.data.update

import okhttp3.Response

internal class ResponseCloser(private val response: Response) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        response.close()
    }
}
