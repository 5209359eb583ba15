package com.quatatro.ptt.data.auth

import retrofit2.HttpException

// Error envelope codes that, on an HTTP 403, mean the membership was explicitly rejected.
private val MEMBERSHIP_REJECTION_CODES = setOf(1005, 1204, 1700)
private val ENVELOPE_CODE_PATTERN = Regex("\\\"code\\\"\\s*:\\s*(\\d+)")

fun Throwable.isExplicitMembershipRejection(): Boolean {
    if (this !is HttpException || code() != 403) return false
    // Any failure while reading the error body makes the result false.
    val raw = runCatching { response()?.errorBody()?.string() }.getOrNull() ?: return false
    // Only the first "code": number in the raw body counts, wherever it appears.
    val code = ENVELOPE_CODE_PATTERN.find(raw)?.groupValues?.get(1)?.toIntOrNull() ?: return false
    return code in MEMBERSHIP_REJECTION_CODES
}
