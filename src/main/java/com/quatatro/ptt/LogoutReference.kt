/*
 * Plain callback that marks the runtime session controller as logged out when invoked.
 */
package com.quatatro.ptt

import com.quatatro.ptt.data.runtime.PttRuntimeSessionController

internal class LogoutReference(
    private val receiver: PttRuntimeSessionController,
) : () -> Unit {
    override fun invoke() {
        receiver.markLoggedOut()
    }
}
