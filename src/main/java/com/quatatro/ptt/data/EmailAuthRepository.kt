/*
 * Wraps the email account endpoints and keeps the local token store consistent with their results.
 * Login-style calls (code, password, recovery) snapshot the auth session generation before the
 * network call and pass the result to save. save stores tokens only if that generation is
 * unchanged, and it may record a one-time password setup grant. Sensitive calls first go through
 * ensureSensitiveSession, which re-reads the token, refreshes it if due and returns an
 * AuthRequestContext pinned to that generation and token. Password changes also run inside a
 * credential-change lease with presence paused, and data unwraps every response envelope, throwing
 * on a nonzero code.
 */
package com.quatatro.ptt.data

import com.quatatro.ptt.data.dto.EmailChallenge
import com.quatatro.ptt.data.dto.EmailCode
import com.quatatro.ptt.data.dto.EmailDeleteRequest
import com.quatatro.ptt.data.dto.EmailDeletionProof
import com.quatatro.ptt.data.dto.EmailDeletionStatus
import com.quatatro.ptt.data.dto.EmailEnvelope
import com.quatatro.ptt.data.dto.EmailLoginName
import com.quatatro.ptt.data.dto.EmailPassword
import com.quatatro.ptt.data.dto.EmailPasswordSetup
import com.quatatro.ptt.data.dto.EmailPolicies
import com.quatatro.ptt.data.dto.EmailProfile
import com.quatatro.ptt.data.dto.EmailReceipt
import com.quatatro.ptt.data.dto.EmailRecoveryRequest
import com.quatatro.ptt.data.dto.EmailRequest
import com.quatatro.ptt.data.dto.EmailSensitive
import com.quatatro.ptt.data.dto.EmailSession
import com.quatatro.ptt.data.dto.EmailSetPassword
import com.quatatro.ptt.di.AuthRequestContext
import com.quatatro.ptt.di.RefreshAuthInterceptor
import com.quatatro.ptt.util.JwtUtil
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Singleton, so setupGrant is one shared slot for the process; credentialApi is a second
 * ApiService, used here by setPassword.
 */
@Singleton
class EmailAuthRepository @Inject constructor(
    private val api: ApiService,
    private val tokens: TokenStore,
    private val refreshAuth: RefreshAuthInterceptor,
    private val presence: PresenceRepository,
    @Named("credentialApi") internal val credentialApi: ApiService
) {
    /**
     * Pending initial-password permission from a login response, tied to the user and post-save
     * generation (owner) and to the session id of the access token it arrived with.
     */
    internal data class SetupGrant(
        val owner: LoginSetupOwner,
        val sid: String,
        val value: EmailPasswordSetup
    )
    /**
     * Holds at most one grant; save overwrites it on every successful save, and initialPassword
     * clears it only through compareAndSet.
     */
    internal val setupGrant = AtomicReference<SetupGrant?>(null)
    /**
     * Converts the server's expiry string to epoch milliseconds, trying the millisecond pattern
     * before the plain-seconds one; X accepts a Z or numeric offset, and any other shape yields
     * 0L.
     */
    private fun setupExpiry(value: String): Long {
        val formats = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX")
        return formats.firstNotNullOfOrNull { pattern ->
            runCatching {
                // A new SimpleDateFormat per attempt, since instances are not thread-safe.
                SimpleDateFormat(pattern, Locale.ROOT).apply {
                    // Strict parsing rejects out-of-range fields such as a 13th month instead of
                    // rolling them over.
                    isLenient = false
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(value)?.time
            }.getOrNull()
        } ?: 0L
    }

    /**
     * Code 0 returns the payload; anything else throws IllegalStateException with the server
     * message or a generic retry text.
     */
    internal fun <T> data(envelope: EmailEnvelope<T>): T {
        if (envelope.code != 0) error(envelope.message ?: "操作失败，请重试")
        return envelope.data
    }

    suspend fun policies(): EmailPolicies = data(api.emailPolicies())

    /**
     * The email is trimmed, and the terms and privacy versions come from the policy passed in.
     */
    suspend fun request(email: String, policy: EmailPolicies): EmailChallenge =
        data(api.emailChallenge(EmailRequest(email.trim(), true, policy.termsVersion, policy.privacyVersion)))

    suspend fun authenticate(challengeId: String, code: String): EmailLoginOutcome {
        // Generation is read before the request so save can refuse to store tokens if a logout or
        // another login happened while the request was in flight.
        val generation = tokens.authSessionGeneration()
        return save(data(api.emailAuthenticate(EmailCode(challengeId, code))), generation)
    }

    suspend fun loginPassword(email: String, password: String): EmailLoginOutcome {
        val generation = tokens.authSessionGeneration()
        return save(data(api.emailPasswordLogin(EmailPassword(email.trim(), password))), generation)
    }

    suspend fun setLoginName(name: String, expectedOwner: LoginSetupOwner? = null): String {
        // Validation runs on the raw name, while the request sends it with only space characters
        // trimmed.
        require(LoginIdentifier.validName(name)) { "登录名须为字母开头的 4–24 位字母、数字或下划线" }
        val context = ensureSensitiveSession(expectedOwner)
        val generation = context.generation
        val owner = tokens.tokenFlow.first() ?: error("请重新登录")
        // Ties the context to the token just read.
        context.bindOrCheckToken(owner)
        val response = data(api.emailSetLoginName(EmailLoginName(name.trim(' ')), context))
        // Even after the server has applied the name, the call fails if the generation, user or
        // session id changed meanwhile.
        val current = tokens.tokenFlow.first() ?: error("请重新登录")
        if (tokens.authSessionGeneration() != generation || JwtUtil.extractSub(current) != JwtUtil.extractSub(owner) || JwtUtil.extractSessionId(current) != JwtUtil.extractSessionId(owner)) {
            error("会话已变更，请重新登录")
        }
        return response.loginName
    }

    suspend fun profile(): EmailProfile = data(api.emailProfile())

    /**
     * A missing token or subject throws LoginSetupSessionChanged; requireSetupOwner then re-checks
     * the new owner against the store.
     */
    suspend fun currentSetupOwner(): LoginSetupOwner {
        val generation = tokens.authSessionGeneration()
        val userId = JwtUtil.extractSub(tokens.tokenFlow.first() ?: "")
            ?: throw LoginSetupSessionChanged()
        return LoginSetupOwner(userId, generation).also { requireSetupOwner(it) }
    }

    suspend fun challenge(purpose: String, expectedOwner: LoginSetupOwner? = null): EmailChallenge {
        val context = ensureSensitiveSession(expectedOwner)
        return data(api.emailSensitive(EmailSensitive(purpose), context))
    }
    suspend fun recoveryChallenge(identifier: String): EmailChallenge {
        requirePasswordFlowV2()
        return data(api.emailRecoveryChallenge(EmailRecoveryRequest(identifier.trim())))
    }
    /**
     * Fetches policies fresh on each call and accepts only flow version 2 with lengths 6 to 128;
     * any other combination throws PasswordFlowUnavailable.
     */
    suspend fun requirePasswordFlowV2() {
        val policies = policies()
        if (policies.passwordFlowVersion != 2 || policies.passwordMinLength != 6 || policies.passwordMaxLength != 128) {
            throw PasswordFlowUnavailable()
        }
    }
    suspend fun recover(id: String, code: String, password: String): EmailLoginOutcome {
        val generation = tokens.authSessionGeneration()
        return save(data(api.emailRecovery(EmailSetPassword(id, code, password))), generation)
    }
    suspend fun initialPassword(password: String, expectedOwner: LoginSetupOwner): String {
        requireSetupOwner(expectedOwner)
        requirePasswordFlowV2()
        // Checked again because the policies request suspends and could span a logout or re-login.
        requireSetupOwner(expectedOwner)
        // No grant means the last login offered none, or it was already used or discarded.
        val grant = setupGrant.get() ?: throw PasswordSetupExpired()
        val access = tokens.tokenFlow.first() ?: ""
        if (grant.owner != expectedOwner) throw LoginSetupSessionChanged()
        // An unparsable expiry counts as expired.
        if (grant.sid != JwtUtil.extractSessionId(access) ||
            runCatching { setupExpiry(grant.value.expiresAt) <= System.currentTimeMillis() }
                .getOrDefault(true)
        ) {
            // compareAndSet drops only this grant, leaving a newer one set by a concurrent save.
            setupGrant.compareAndSet(grant, null)
            throw PasswordSetupExpired()
        }
        // The grant is cleared only after a successful rotation; if rotation throws, the grant
        // stays for a retry while it remains valid.
        return rotatePassword(expectedOwner) {
            InitialPasswordRequest(this, grant, password)(it)
        }.also { setupGrant.compareAndSet(grant, null) }
    }
    suspend fun setPassword(id: String, code: String, password: String, expectedOwner: LoginSetupOwner? = null): String = rotatePassword(expectedOwner) {
        data(credentialApi.emailSetPassword(EmailSetPassword(id, code, password), it))
    }

    /**
     * Runs a password change under a credential-change lease with presence paused; new tokens are
     * kept only if the store still holds the lease's refresh token and generation.
     */
    private suspend fun rotatePassword(expectedOwner: LoginSetupOwner?, operation: suspend (AuthRequestContext) -> EmailSession): String {
        val context = ensureSensitiveSession(expectedOwner)
        val lease = refreshAuth.beginCredentialChange(context)
        try {
            presence.pauseForCredentialChange(lease)
            val saved = operation(context)
            // A response for any user other than the leased one fails here, before anything is
            // stored.
            check(saved.user.userId == lease.userId && JwtUtil.extractSub(saved.accessToken) == lease.userId)
            check(tokens.updateTokensIfRefreshTokenMatches(lease.refreshToken, lease.generation, saved.accessToken, saved.refreshToken)) { "会话已变更，请重新登录" }
        } catch (error: Throwable) {
            // Any failure, cancellation included, ends the lease and resumes presence before
            // rethrowing; NonCancellable lets the resume suspend even in a cancelled coroutine.
            refreshAuth.endCredentialChange(lease); withContext(NonCancellable) { presence.resumeAfterCredentialChange(lease) }; throw error
        }
        // The success path repeats the same cleanup and returns the leased user id.
        refreshAuth.endCredentialChange(lease); withContext(NonCancellable) { presence.resumeAfterCredentialChange(lease) }; return lease.userId
    }

    suspend fun deletionProof(
        id: String,
        code: String,
        expectedOwner: LoginSetupOwner? = null
    ): EmailDeletionProof {
        val context = ensureSensitiveSession(expectedOwner)
        return data(api.emailDeletionProof(EmailCode(id, code), context))
    }

    suspend fun delete(
        proof: EmailDeletionProof,
        expectedOwner: LoginSetupOwner? = null
    ): EmailDeletionStatus {
        val context = ensureSensitiveSession(expectedOwner)
        val generation = context.generation
        // Captured before the request so the later clear can tell whether the session was replaced
        // while deletion was processed.
        val expectedRefresh = tokens.refreshFlow.first() ?: error("请重新登录")
        val status = data(api.emailDelete(EmailDeleteRequest(proof.requestId, proof.proof), context))
        if (status.status != "not_requested") {
            // Once a deletion is requested, the local session is cleared if it is still the same one.
            check(tokens.clearIfRefreshContextMatches(expectedRefresh, generation)) {
                "会话已变更，请查询注销进度"
            }
        }
        return status
    }

    suspend fun deletionStatus(receipt: EmailReceipt): EmailDeletionStatus =
        data(api.emailDeletionStatus(receipt))

    /**
     * Generation and logout state are checked, then rechecked after the suspending token read
     * together with the subject, so an owner from an earlier session or another user is rejected.
     */
    suspend fun requireSetupOwner(owner: LoginSetupOwner) {
        if (tokens.authSessionGeneration() != owner.generation || tokens.isActiveLogout()) {
            throw LoginSetupSessionChanged()
        }
        val currentUserId = JwtUtil.extractSub(tokens.tokenFlow.first() ?: "")
        if (tokens.authSessionGeneration() != owner.generation || currentUserId != owner.userId) {
            throw LoginSetupSessionChanged()
        }
    }

    /**
     * Builds the context every sensitive request carries, verifying the session before and after
     * any refresh.
     */
    private suspend fun ensureSensitiveSession(expectedOwner: LoginSetupOwner? = null): AuthRequestContext {
        val generation = tokens.authSessionGeneration()
        // With an expected owner, a different generation or user throws LoginSetupSessionChanged,
        // while other session problems throw plain errors.
        if (expectedOwner != null && generation != expectedOwner.generation) {
            throw LoginSetupSessionChanged()
        }
        val token = tokens.tokenFlow.first() ?: error("请重新登录")
        if (tokens.authSessionGeneration() != generation) error("会话已变更，请重新登录")
        val user = JwtUtil.extractSub(token); val session = JwtUtil.extractSessionId(token)
        if (expectedOwner != null && user != expectedOwner.userId) {
            throw LoginSetupSessionChanged()
        }
        if (user.isNullOrBlank() || session.isNullOrBlank()) error("请重新登录")
        // A token due for refresh is refreshed on the IO dispatcher for this generation; a false
        // result aborts the call.
        if (JwtUtil.shouldRefresh(token) && !withContext(Dispatchers.IO) {
            refreshAuth.refreshAccessTokenIfNeededForRealtime(token, generation)
        }) error("登录续期失败，请重试或重新登录")
        val refreshedToken = tokens.tokenFlow.first() ?: error("请重新登录")
        // The refresh may swap the token, but generation, user and session id must all stay the
        // same.
        if (tokens.authSessionGeneration() != generation || JwtUtil.extractSub(refreshedToken) != user || JwtUtil.extractSessionId(refreshedToken) != session) error("会话已变更，请重新登录")
        return AuthRequestContext(generation).also { it.bindOrCheckToken(refreshedToken) }
    }

    private suspend fun save(session: EmailSession, generation: Long): EmailLoginOutcome {
        // The token subject must match the returned user id before anything is stored.
        if (JwtUtil.extractSub(session.accessToken) != session.user.userId) error("登录结果无效，请重试")
        val saved = tokens.saveIfAuthGenerationMatches(
            generation, session.accessToken, session.refreshToken,
            session.user.userId, session.user.emailMasked ?: "邮箱账号"
        )
        if (!saved) error("会话已变更，请重新登录")
        val setup = session.passwordSetup
        // Set even when null, so a save without passwordSetup clears any earlier grant; owner and
        // outcome use generation + 1, e.g. a login started at 4 records 5.
        setupGrant.set(setup?.let {
            SetupGrant(
                LoginSetupOwner(session.user.userId, generation + 1),
                JwtUtil.extractSessionId(session.accessToken) ?: "",
                it
            )
        })
        return EmailLoginOutcome(
            session.user.userId, session.user.loginName,
            session.user.passwordAvailable, generation + 1
        )
    }
}
