package com.quatatro.ptt.data.livekit

import io.livekit.android.room.participant.Participant

/** One data packet received in the room, with its sender when known. */
class DataPacketEvent(val data: ByteArray, val participant: Participant?)
