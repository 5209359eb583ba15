package com.quatatro.ptt.vm

internal suspend fun connectWithToken(
    viewModel: PttViewModel,
    surfaceConnecting: Boolean,
    token: String,
    groupId: String,
) {
    // Without surface connecting, the speaker joins with the phone mic disabled.
    if (surfaceConnecting) {
        viewModel.liveKit.connectAsSpeaker(token, groupId)
    } else {
        viewModel.liveKit.connectAsSpeaker(token, groupId, enablePhoneMic = false)
    }
}
