/*
 * Reads JWT claims without checking the signature: decodePayload base64url-decodes the second
 * dot-separated segment, and each reader regex-matches one claim in that text, yielding null when
 * decoding or matching fails; shouldRefresh builds on the expiry reader.
 */
package com.quatatro.ptt.util

import java.util.Base64

object JwtUtil {
    fun extractSub(token: String): String? =
        decodePayload(token)?.let { Regex("\"sub\"\\s*:\\s*\"([^\"]+)\"").find(it)?.groupValues?.get(1) }

    fun extractSessionId(token: String): String? =
        decodePayload(token)?.let { Regex("\"sid\"\\s*:\\s*\"([^\"]+)\"").find(it)?.groupValues?.get(1) }

    fun expiresAtEpochSeconds(token: String): Long? =
        decodePayload(token)
            ?.let { Regex("\"exp\"\\s*:\\s*(\\d+)").find(it)?.groupValues?.get(1)?.toLongOrNull() }

    fun shouldRefresh(
        token: String,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
        skewSeconds: Long = 60,
    ): Boolean {
        val exp = expiresAtEpochSeconds(token) ?: return true
        // Example: exp 1000, now 950, skew 60 gives 1000 <= 1010, so refresh is already due.
        return exp <= nowEpochSeconds + skewSeconds
    }

    private fun decodePayload(token: String): String? {
        return try {
        val parts = token.split('.')
        if (parts.size < 2) return null
        // Base64 URL-safe payload; pad to a multiple of four before decoding.
        val b64 = parts[1]
        // A 22-character segment gets two "=" to reach 24; the outer % 4 adds none when the length
        // is already a multiple of four.
        val padded = b64 + "=".repeat((4 - b64.length % 4) % 4)
        val bytes = Base64.getUrlDecoder().decode(padded)
        String(bytes, Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }
    }
}
