package com.quatatro.ptt.data.livekit

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.RemoteAudioTrack

/** Stops playing [participant] on this side: its audio tracks are set to volume 0. */
internal fun LocalParticipant.removeSubscribedParticipant(participant: Participant) {
    participant.audioTrackPublications.forEach { (_, track) -> (track as? RemoteAudioTrack)?.setVolume(0.0) }
}
