package com.quatatro.ptt.data

import io.socket.client.Socket

/**
 * Forwards a connect error event to the repository, together with the socket
 * attempt (token, auth generation, instance and lifecycle) it belongs to.
 */
class PresenceConnectErrorListener(
    val repository: PresenceRepository,
    val token: String,
    val authGeneration: Long,
    val socket: Socket,
    val instance: Long,
    val lifecycle: Long
) : (Array<Any?>) -> Any? {
    /**
     * All event arguments are forwarded, along with the attempt identity fixed when this listener
     * was built.
     */
    override fun invoke(args: Array<Any?>): Any? =
        repository.onSocketConnectError(token, authGeneration, socket, instance, lifecycle, args)
}
