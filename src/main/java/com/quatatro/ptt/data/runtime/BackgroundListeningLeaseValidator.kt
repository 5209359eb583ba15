/*
 * Ties the stored lease to the signed-in identity held by TokenStore. currentValidLease takes the
 * first value of the token and user-id flows, extracts the subject and session id from the token,
 * and asks the store for a lease only when all of them exist and the subject equals the stored
 * user id. The remaining methods delegate to the store by lease id.
 */
package com.quatatro.ptt.data.runtime

import com.quatatro.ptt.data.TokenStore
import com.quatatro.ptt.util.JwtUtil
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
class BackgroundListeningLeaseValidator @Inject constructor(
    private val tokenStore: TokenStore,
    private val listeningLeaseStore: BackgroundListeningLeaseStore,
) {
    fun hasDesiredLease(): Boolean = listeningLeaseStore.peekDesired() != null

    suspend fun currentValidLease(): BackgroundListeningLease? {
        val token = tokenStore.tokenFlow.first() ?: return null
        val expectedUserId = tokenStore.userIdFlow.first() ?: return null
        val userId = JwtUtil.extractSub(token) ?: return null
        val authSessionId = JwtUtil.extractSessionId(token) ?: return null
        // The stored user id must belong to the same principal as the token subject.
        if (expectedUserId != userId) return null
        // A null from any step above, or a subject mismatch, returns null without consulting the
        // store.
        return listeningLeaseStore.readValid(userId = userId, authSessionId = authSessionId)
    }

    fun runIfCurrent(
        lease: BackgroundListeningLease,
        action: () -> Unit,
    ): Boolean = listeningLeaseStore.runIfCurrent(lease.leaseId, action)

    fun isCurrent(lease: BackgroundListeningLease): Boolean =
        listeningLeaseStore.isCurrent(lease.leaseId)
}
