package com.quatatro.ptt.data.livekit

/** Emergency event for a group. */
data class PttEmergencyEvent(
  val groupId: String,
  val userId: String,
  val ttl: Int,
  /** Wall-clock time in milliseconds, defaulting to creation time. */
  val receivedAtMs: Long = System.currentTimeMillis(),
)
