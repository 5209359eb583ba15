package com.quatatro.ptt.vm

private suspend fun DirectCallViewModel.unmuteMicOk(): Boolean{
    // Always returns true; an exception from unmuteMic propagates instead of returning false.
    liveKit.unmuteMic()
    return true}
