package com.quatatro.ptt.data.livekit

/** Preferred audio output route. */
enum class AudioRoutePreference {
  DEFAULT_SPEAKER,
  SPEAKER,
  EARPIECE,
  SYSTEM_AUTO,
}
