package com.quatatro.ptt.vm

/**
 * Publishes pressing=false with both sequence numbers and returns the publish result.
 */
internal suspend fun PttViewModel.endPublished(releaseSeq: Long, lastPressSeq: Long): Boolean =
    liveKit.publishPttStateAwait(pressing = false, releaseSeq = releaseSeq, lastPressSeq = lastPressSeq)
