package com.quatatro.ptt.data.livekit

/** A handshake message and the sid or identity of the participant that sent it. */
data class HandshakeMessageEvent(val message: HandshakeMessage, val senderSid: String)
