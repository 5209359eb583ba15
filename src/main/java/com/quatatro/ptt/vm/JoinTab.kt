package com.quatatro.ptt.vm

/** The three input modes of the join flow. */
enum class JoinTab { SearchPublic, ByCode, ByQr }
