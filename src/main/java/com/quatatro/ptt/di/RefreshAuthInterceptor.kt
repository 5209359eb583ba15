/*
 * Tags each request with an auth session generation, sends it, and on a 401 refreshes the tokens
 * once and retries the same request. Every refresh runs under one coroutine Mutex, which
 * beginCredentialChange also takes and holds until endCredentialChange, so refreshes wait while a
 * credential change is in progress. The generation is checked again after each suspending read,
 * and work stops as soon as it no longer matches. The refresh POST goes through a separate client
 * and writes new tokens back only through TokenStore's conditional update.
 */
package com.quatatro.ptt.di

import com.quatatro.ptt.data.TokenStore
import com.quatatro.ptt.data.dto.RefreshEnvelope
import com.quatatro.ptt.data.dto.RefreshRequest
import com.quatatro.ptt.util.JwtUtil
import com.squareup.moshi.Moshi
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

@Singleton
class RefreshAuthInterceptor @Inject constructor(
    private val tokenStore: TokenStore,
    @Named("apiBaseUrl") private val apiBaseUrl: String,
    moshi: Moshi,
) : Interceptor {
    // Mutex 需要接入 @Singleton 作用域，保证单进程内所有刷新调用串行化。
    private val refreshLock = Mutex()
    /**
     * This client is built without this interceptor, so the refresh call never re-enters 401
     * handling. callTimeout caps how long a refresh can hold the lock.
     */
    private val refreshClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    private val refreshRequestAdapter = moshi.adapter(RefreshRequest::class.java)
    private val refreshEnvelopeAdapter = moshi.adapter(RefreshEnvelope::class.java)
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * lockOwner is the Mutex owner token, so only the lease that took the lock can release it.
     */
    class CredentialChangeLease(
        val generation: Long,
        val userId: String,
        val accessToken: String,
        val refreshToken: String,
        internal val lockOwner: Any,
    )

    /**
     * On success the lock stays held, and every refresh blocks until endCredentialChange receives
     * this lease. The generation is checked again after the suspending flow reads, because the
     * session can change while they wait.
     */
    suspend fun beginCredentialChange(context: AuthRequestContext): CredentialChangeLease {
        val owner = Any()
        refreshLock.lock(owner)
        return try {
            check(
                tokenStore.authSessionGeneration() == context.generation && !tokenStore.isActiveLogout()
            ) {
                "会话已变更，请重新登录"
            }
            val token = checkNotNull(tokenStore.tokenFlow.first()) { "请重新登录" }
            context.bindOrCheckToken(token)
            val refreshToken = checkNotNull(tokenStore.refreshFlow.first()) { "请重新登录" }
            // A null or blank subject fails the check below and releases the lock through the
            // catch.
            val userId = JwtUtil.extractSub(token)
            check(
                !userId.isNullOrBlank() && tokenStore.authSessionGeneration() == context.generation
            ) {
                "会话已变更，请重新登录"
            }
            CredentialChangeLease(
                generation = context.generation,
                userId = userId,
                accessToken = token,
                refreshToken = refreshToken,
                lockOwner = owner,
            )
        } catch (throwable: Throwable) {
            // Releases the lock before rethrowing, so a failed start does not leave refreshes
            // blocked forever.
            refreshLock.unlock(owner)
            throw throwable
        }
    }

    fun endCredentialChange(lease: CredentialChangeLease) {
        // The ownership check makes a repeated call a no-op instead of an unlock error.
        if (refreshLock.holdsLock(lease.lockOwner)) {
            refreshLock.unlock(lease.lockOwner)
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // Reusing an existing tag keeps a request bound to the generation it started under. Only
        // untagged requests capture the current generation.
        val context = chain
            .request()
            .tag(AuthRequestContext::class.java)
            ?: AuthRequestContext(tokenStore.authSessionGeneration())
        val generation = context.generation
        if (tokenStore.authSessionGeneration() != generation) {
            throw IOException("Authentication session changed")
        }
        // Re-tagging the request means the retry and downstream interceptors see the same context.
        val request = chain
            .request()
            .newBuilder()
            .tag(AuthRequestContext::class.java, context)
            .build()

        // 这些认证相关路径不读取当前 token，也不参与 401 刷新重试。
        val shouldSkipRefreshRetry =
            request.url.encodedPath.contains("/auth/v2/email/") ||
                request.url.encodedPath.endsWith("/auth/v2/deletion/status") ||
                (request.method == "DELETE" && request.url.encodedPath.endsWith("/auth/v2/me")) ||
                request.url.encodedPath.endsWith("/auth/refresh") ||
                request.url.encodedPath.endsWith("/auth/login")
        // This token is only a fallback for when the request that was sent carries no bearer
        // header.
        val tokenBeforeRequest = if (shouldSkipRefreshRetry) {
            null
        } else {
            latestAccessToken()
        }
        val originalResponse = chain.proceed(request)
        // The retry happens at most once, and a second 401 is returned as it is.
        if (originalResponse.code == 401 &&
            !shouldSkipRefreshRetry &&
            tokenStore.authSessionGeneration() == generation
        ) {
            val refreshed = refreshAccessTokenIfNeeded(
                requestToken = requestBearerToken(originalResponse.request) ?: tokenBeforeRequest,
                expectedGeneration = generation,
            )
            if (refreshed && tokenStore.authSessionGeneration() == generation) {
                // The first response is closed before proceeding again so its connection is
                // released.
                originalResponse.close()
                return chain.proceed(request)
            }
        }
        return originalResponse
    }

    private fun refreshAccessTokenIfNeeded(
        requestToken: String?,
        expectedGeneration: Long = tokenStore.authSessionGeneration(),
    ): Boolean {
        // runBlocking blocks the calling thread, possibly for as long as a credential-change lease
        // holds the lock.
        return runBlocking {
            refreshLock.withLock {
                if (tokenStore.authSessionGeneration() != expectedGeneration) {
                    return@withLock false
                }
                val currentToken = latestAccessToken()
                if (tokenStore.authSessionGeneration() != expectedGeneration) {
                    return@withLock false
                }
                // Suppose requests A and B both sent T1 and got 401. A refreshes the store to T2.
                // When B enters, it reads T2, which differs from T1, so it returns true and
                // retries with T2 without a second refresh.
                if (!currentToken.isNullOrBlank() && currentToken != requestToken) {
                    // 并发 401 只允许一个请求刷新，其它请求复用已更新的 token。
                    return@withLock true
                }

                refreshTokensDirectly(expectedGeneration)
            }
        }
    }

    /**
     * The default generation is read at call time, so any session change before the lock is taken
     * makes the call return false.
     */
    fun refreshAccessTokenIfNeededForRealtime(requestToken: String?): Boolean =
        refreshAccessTokenIfNeeded(requestToken)

    fun refreshAccessTokenIfNeededForRealtime(
        requestToken: String?,
        expectedGeneration: Long,
    ): Boolean = refreshAccessTokenIfNeeded(
        requestToken,
        expectedGeneration,
    )

    /**
     * Runs only while refreshLock is held. The generation is checked again after the suspending
     * refresh-token read.
     */
    private fun refreshTokensDirectly(authGeneration: Long): Boolean {
        val currentRefreshToken = runBlocking {
            tokenStore.refreshFlow.first()
        }
        if (tokenStore.authSessionGeneration() != authGeneration) {
            return false
        }
        if (currentRefreshToken.isNullOrBlank()) {
            return false
        }

        val request = Request.Builder()
            .url("${apiBaseUrl.trimEnd('/')}/auth/refresh")
            .post(
                refreshRequestAdapter
                    .toJson(RefreshRequest(currentRefreshToken))
                    .toRequestBody(jsonMediaType),
            )
            .build()

        return try {
            refreshClient.newCall(request).execute().use { response ->
                val envelope = response.body?.string()?.let { body ->
                    refreshEnvelopeAdapter.fromJson(body)
                }

                // 服务端返回设备会话已被踢下线，交由 TokenStore 处理
                if (envelope?.code == 1105) {
                    runBlocking {
                        tokenStore.notifyKickedIfRefreshContextMatches(
                            currentRefreshToken,
                            authGeneration,
                        )
                    }
                    return@use false
                }

                if (!response.isSuccessful) return@use false
                if (envelope == null || envelope.code != 0) return@use false

                val data = envelope.data ?: return@use false
                runBlocking {
                    // The Boolean result of this conditional update becomes the refresh result. A
                    // refresh token or generation that changed concurrently is not overwritten.
                    tokenStore.updateTokensIfRefreshTokenMatches(
                        currentRefreshToken,
                        authGeneration,
                        data.accessToken,
                        data.refreshToken,
                    )
                }
            }
        } catch (_: Exception) {
            // Network, timeout and parse failures all map to false, so the caller returns the
            // original 401.
            false
        }
    }

    private fun latestAccessToken(): String? = runBlocking {
        tokenStore.tokenFlow.first()
    }

    /**
     * "Bearer abc" yields "abc". A header without that prefix comes back unchanged, which the
     * comparison rejects as null, and so does a blank token.
     */
    private fun requestBearerToken(request: Request): String? =
        request.header("Authorization")
            ?.removePrefix("Bearer ")
            ?.takeIf { it.isNotBlank() && it != request.header("Authorization") }
}
