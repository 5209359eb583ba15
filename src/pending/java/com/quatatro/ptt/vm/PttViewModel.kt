package com.quatatro.ptt.vm

import com.quatatro.ptt.data.livekit.AudioRoutePreference

/**
 * Both the explicit and the default speaker preference count as speaker routing.
 */
private fun AudioRoutePreference.isSpeakerRoute(): Boolean =
    this == AudioRoutePreference.SPEAKER || this == AudioRoutePreference.DEFAULT_SPEAKER
