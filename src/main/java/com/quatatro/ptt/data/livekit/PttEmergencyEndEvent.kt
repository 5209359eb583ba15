/*
 * Holds group and user ids, with a millisecond receipt time defaulting to creation.
 */
package com.quatatro.ptt.data.livekit

data class PttEmergencyEndEvent(
  val groupId: String,
  val userId: String,
  val receivedAtMs: Long = System.currentTimeMillis(),
)
