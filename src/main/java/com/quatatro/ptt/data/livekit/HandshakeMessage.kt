package com.quatatro.ptt.data.livekit

/** Handshake messages between participants of a room. */
sealed interface HandshakeMessage {
    data object Status : HandshakeMessage
    data class Notify(val reason: String, val disconnectReason: String?) : HandshakeMessage
    data object E2eKey : HandshakeMessage
}
