package com.quatatro.ptt.data

import io.socket.client.Socket

// Handles a connect error only while the socket attempt it came from is still current.
internal suspend fun PresenceRepository.createSocketConnectError(args: Array<out Any?>, socketConnectionToken: String, socketAuthGeneration: Long, socket: Socket, currentSocket: Long, currentSocketLifecycle: Long) = handleConnectError(args.firstOrNull(), socketConnectionToken, socketAuthGeneration) {
    // Only the first argument is passed on; the lambda re-checks currency whenever
    // handleConnectError invokes it.
    createSocketIsCurrent(
        socket,
        currentSocket,
        currentSocketLifecycle,
        socketAuthGeneration
    )
}
