package com.quatatro.ptt.vm

internal suspend fun PttViewModel.restoreSilentRoom(token: String, gid: String) {
    // Reconnects as a speaker but keeps the mic off.
    liveKit.connectAsSpeaker(token, gid, resumeMic = false)
}
