package com.quatatro.ptt.vm

/** Phase of the join flow. */
enum class JoinPhase { Idle, Searching, InProgress }
