/*
 * Asks the repository's refresh auth to refresh the realtime access token if needed, returning its
 * Boolean.
 */
package com.quatatro.ptt.data

private class EnsureSensitiveSessionRefreshed(
    private val repository: EmailAuthRepository,
    private val original: String,
    private val generation: Long
) {
    operator fun invoke(): Boolean =
        repository.refreshAuth.refreshAccessTokenIfNeededForRealtime(original, generation)
}
