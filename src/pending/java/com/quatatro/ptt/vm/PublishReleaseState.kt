package com.quatatro.ptt.vm

internal suspend fun publishReleaseState(
    viewModel: PttViewModel,
    releaseSeq: Long,
    lastPressSeq: Long,
): Boolean {
    // Publishes inactive with this release's seq and the press seq it ends, and returns the
    // awaited publish result.
    return viewModel.liveKit.publishPttStateAwait(
        active = false,
        seq = releaseSeq,
        pressSeq = lastPressSeq,
    )
}
