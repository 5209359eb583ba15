package com.quatatro.ptt.util

/** What an invite QR holds: the invite code, and the group name when the link carries one. */
sealed interface QrParseResult {
    data class CodeOnly(val code: String) : QrParseResult
    data class CodeWithName(val code: String, val name: String) : QrParseResult
}
