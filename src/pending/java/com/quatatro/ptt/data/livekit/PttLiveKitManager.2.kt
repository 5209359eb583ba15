package com.quatatro.ptt.data.livekit

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant

/**
 * Takes the largest of three counts, so a speaker absent from the room's remote list still counts.
 * Example: room 0, one remote speaker gives 1.
 */
fun observedRemoteParticipantCount(
    remoteRoomCount: Int,
    speakers: List<Participant>,
): Int {
    val remoteSpeakerCount = speakers.count { it is RemoteParticipant }
    val nonLocalSpeakerCount = speakers.count { it !is LocalParticipant }
    return maxOf(remoteRoomCount, remoteSpeakerCount, nonLocalSpeakerCount)
}

/**
 * Counts at least one remote participant when data from a remote participant
 * has been received.
 */
fun observedRemoteParticipantCountFromData(
    remoteRoomCount: Int,
    hasRemoteParticipant: Boolean,
): Int = if (hasRemoteParticipant) {
    maxOf(remoteRoomCount, 1)
} else {
    remoteRoomCount
}
