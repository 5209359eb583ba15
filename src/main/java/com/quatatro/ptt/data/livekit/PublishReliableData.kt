package com.quatatro.ptt.data.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability

/**
 * 로컬 참가자의 데이터 채널로 [payload]를 RELIABLE 모드로 전송한다.
 * destinationIdentities와 topic은 기본값을 그대로 쓴다.
 */
internal suspend fun Room.publishReliableData(payload: ByteArray): Result<Unit> =
    localParticipant.publishData(
        data = payload,
        reliability = DataPublishReliability.RELIABLE,
    )
