/*
 * Ties one request to the first token it sees: the first bindOrCheckToken call records it, even
 * null, and each later call throws IOException unless the token is identical or shares the
 * original's subject and session ID.
 */
package com.quatatro.ptt.di

import com.quatatro.ptt.util.JwtUtil
import java.io.IOException

class AuthRequestContext(
    val generation: Long,
) {
    private var originalToken: String? = null
    private var attached = false

    fun bindOrCheckToken(currentToken: String?) {
        if (!attached) {
            originalToken = currentToken
            attached = true
            return
        }
        // A switch from null to a token or back always fails; a different token passes only when
        // the original had non-blank IDs and both match.
        if (originalToken != currentToken) {
            val original = originalToken
                ?: throw IOException("Authentication session changed")
            val current = currentToken
                ?: throw IOException("Authentication session changed")
            val originalUserId = JwtUtil.extractSub(original)
            val originalSessionId = JwtUtil.extractSessionId(original)
            if (originalUserId.isNullOrBlank() || originalSessionId.isNullOrBlank()) {
                throw IOException("Authentication session changed")
            }
            if (originalUserId != JwtUtil.extractSub(current) ||
                originalSessionId != JwtUtil.extractSessionId(current)
            ) {
                throw IOException("Authentication session changed")
            }
        }
    }
}
