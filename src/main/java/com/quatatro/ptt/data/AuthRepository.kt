/*
 * Wraps the auth endpoints of ApiService and keeps the results in TokenStore. Login saves the
 * tokens with a userId taken from the JWT sub claim and a masked phone. Refresh commits new tokens
 * only if the session is unchanged. Logout clears the store.
 */
package com.quatatro.ptt.data

import com.quatatro.ptt.data.dto.LoginRequest
import com.quatatro.ptt.data.dto.RefreshRequest
import com.quatatro.ptt.data.dto.SendSmsRequest
import com.quatatro.ptt.util.JwtUtil
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first

@Singleton
class AuthRepository @Inject constructor(
    private val api: ApiService,
    private val tokenStore: TokenStore
) {
    /**
     * Returns only the server's ttl and message and leaves stored tokens alone.
     */
    suspend fun sendSms(phone: String): SmsSendResult {
        val response = api.sendSms(SendSmsRequest(phone)).data
        return SmsSendResult(
            response.ttl,
            response.message
        )
    }

    /**
     * Throws before saving if the access token has no sub claim. Errors from the API call are not
     * caught here.
     */
    suspend fun login(phone: String, code: String) {
        val resp = api.login(LoginRequest(phone, code)).data
        val userId = JwtUtil.extractSub(resp.accessToken)
            ?: throw IllegalStateException("JWT missing sub claim, cannot determine userId")

        tokenStore.save(
            resp.accessToken,
            resp.refreshToken,
            userId,
            maskPhoneForDisplay(phone)
        )
    }

    /**
     * Returns false in four cases: no refresh token is stored, the call fails, there is no data,
     * or the store declines the commit. Cancellation is rethrown so the coroutine still stops.
     */
    suspend fun refresh(): Boolean {
        // Capture the token session generation before the HTTP call.
        val generationBeforeCall = tokenStore.authSessionGeneration()
        val rt = tokenStore.refreshFlow.first() ?: return false
        return try {
            val response = api.refresh(RefreshRequest(rt))
            // A response with no data counts as a failed refresh, so stored tokens stay untouched.
            val data = response.data ?: return false
            // Only commit the new tokens if the session generation and the stored
            // refresh token still match the ones used for this request.
            val committed = tokenStore.updateTokensIfRefreshTokenMatches(
                rt,
                generationBeforeCall,
                data.accessToken,
                data.refreshToken
            )
            committed
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Only clears local tokens and makes no server call.
     */
    suspend fun logout() {
        tokenStore.clear()
    }

    /**
     * Keeps digits only. For example, "138 0013 8000" becomes "138****8000". With fewer than seven
     * digits, a label plus the last four digits is returned, or a fixed placeholder if there are
     * no digits at all.
     */
    internal fun maskPhoneForDisplay(phone: String): String {
        val digits = phone.filter { char -> char.isDigit() }
        return if (digits.length >= 7) {
            digits.take(3) + "****" + digits.takeLast(4)
        } else {
            "账号 ${digits.takeLast(4).ifBlank { "未知" }}"
        }
    }
}
