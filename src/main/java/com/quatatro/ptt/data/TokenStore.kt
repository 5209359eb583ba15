/*
 * Persists the access token, refresh token, user id and account display string in a Preferences
 * DataStore named "auth", and exposes each one as a Flow. An in-memory session generation counter
 * is bumped by save, clear, the conditional save and clear, and beginActiveLogout. The conditional
 * methods compare a generation and refresh token the caller captured earlier, so work started
 * under an older session is dropped instead of overwriting or kicking the newer one. Kick events
 * travel through a no-replay shared flow filtered by the current generation. Saves, clears, logout
 * start and kicks also empty the background listening lease store.
 */
package com.quatatro.ptt.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.quatatro.ptt.data.auth.TokenCache
import com.quatatro.ptt.data.runtime.BackgroundListeningLeaseStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.tokenDataStore by preferencesDataStore(name = "auth")

@Singleton
class TokenStore @Inject constructor(
    @ApplicationContext private val ctx: Context,
    private val listeningLeaseStore: BackgroundListeningLeaseStore
) {
    // Used by callers without injection; it builds its own lease store from the same context.
    constructor(ctx: Context) : this(ctx, BackgroundListeningLeaseStore(ctx))

    private val tokenKey = stringPreferencesKey("access_token")
    private val refreshKey = stringPreferencesKey("refresh_token")
    private val userIdKey = stringPreferencesKey("user_id")
    private val accountDisplayKey = stringPreferencesKey("account_display")  // 계정 표시 영속

    val tokenFlow: Flow<String?> = ctx.tokenDataStore.data.map { it[tokenKey] }
    val refreshFlow: Flow<String?> = ctx.tokenDataStore.data.map { it[refreshKey] }
    val userIdFlow: Flow<String?> = ctx.tokenDataStore.data.map { it[userIdKey] }
    val accountDisplayFlow: Flow<String?> = ctx.tokenDataStore.data.map { it[accountDisplayKey] }  // 콜드부트 identity
    // Carries the generation the kick was emitted under, so kickedEvents can drop kicks from a
    // session that has since been replaced.
    private val kickedSignal = MutableSharedFlow<Long>(extraBufferCapacity = 1)
    // Hands out a unique id to each logout attempt; it is never reset.
    private val logoutAttemptSequence = AtomicLong(0L)
    // Holds the id of the logout in progress, or 0 when none is running; kick notifications and
    // conditional refresh writes are refused while it is non-zero.
    private val activeLogoutAttempt = AtomicLong(0L)
    // Callers snapshot this before a network call and pass it back to the conditional methods; any
    // increment in between makes their check fail.
    private val authSessionGeneration = AtomicLong(0L)

    // MutableSharedFlow (replay 없음) — 401 로 인한 순간 kicked 이벤트.
    // 세션 세대가 현재와 같은 발신만 통과시켜 구 세션의 알림을 억제한다.
    // extraBufferCapacity=1 이라 tryEmit 이 버퍼 여유가 있으면 즉시 성공한다.
    val kickedEvents: Flow<Unit> = kickedSignal.filter { it == authSessionGeneration() }.map { }

    // Bumping the generation here invalidates every refresh or kick captured before the logout
    // began; the returned id is what cancelActiveLogout needs.
    fun beginActiveLogout(): Long {
        listeningLeaseStore.clearAll()
        val attempt = logoutAttemptSequence.incrementAndGet()
        activeLogoutAttempt.set(attempt)
        authSessionGeneration.incrementAndGet()
        return attempt
    }

    fun cancelActiveLogout(attempt: Long) {
        // compareAndSet only clears the attempt it was given, e.g. attempts 1 then 2 started,
        // cancel(1) leaves 2 active; the generation bump is not undone.
        activeLogoutAttempt.compareAndSet(attempt, 0L)
    }

    internal fun isActiveLogout(): Boolean = activeLogoutAttempt.get() != 0L
    internal fun authSessionGeneration(): Long = authSessionGeneration.get()

    /** 현재 세션 세대로 kicked 이벤트를 발신 */
    fun notifyKicked() {
        notifyKicked(authSessionGeneration())
    }

    fun notifyKicked(generation: Long) {
        // Returns silently during an active logout or when the generation is stale, so nothing is
        // emitted and the leases are kept.
        if (isActiveLogout() || generation != authSessionGeneration()) {
            return
        }
        listeningLeaseStore.clearAll()
        kickedSignal.tryEmit(generation)
    }

    suspend fun save(token: String, refreshToken: String, userId: String, accountDisplay: String? = null) {
        listeningLeaseStore.clearAll()
        authSessionGeneration.incrementAndGet()
        // A fresh login ends any logout still marked as active.
        activeLogoutAttempt.set(0L)
        TokenCache.clearRoomTokens(ctx)  // Room 구 토큰 잔존 방어
        // kicked 플래그는 저장하지 않는다 — 재로그인이 새 세션이므로(위 설계 참고).
        ctx.tokenDataStore.edit {
            it[tokenKey] = token
            it[refreshKey] = refreshToken
            it[userIdKey] = userId
            // 계정 불명(null/공백)이면 stale 잔재를 지워 콜드부트가 *모름* 으로 정확히 복원하게 한다.
            if (!accountDisplay.isNullOrBlank()) it[accountDisplayKey] = accountDisplay
            else it.remove(accountDisplayKey)
        }
    }

    // Writes with no generation or logout check and leaves user id and account display untouched.
    suspend fun updateTokens(token: String, refreshToken: String) {
        // access/refresh 토큰만 교체한다.
        ctx.tokenDataStore.edit {
            it[tokenKey] = token
            it[refreshKey] = refreshToken
        }
    }

    suspend fun updateTokensIfRefreshTokenMatches(
        expectedRefreshToken: String,
        expectedGeneration: Long = authSessionGeneration(),
        token: String,
        refreshToken: String
    ): Boolean {
        var updated = false
        // The stored refresh token is read inside the edit transaction, so the comparison and the
        // write see the same stored value.
        ctx.tokenDataStore.edit {
            if (!isActiveLogout() &&
                authSessionGeneration() == expectedGeneration &&
                it[refreshKey] == expectedRefreshToken
            ) {
                it[tokenKey] = token
                it[refreshKey] = refreshToken
                // edit returns the preferences rather than the lambda's result, so the outcome is
                // carried out through this local.
                updated = true
            }
        }
        return updated
    }

    suspend fun notifyKickedIfRefreshContextMatches(
        expectedRefreshToken: String,
        expectedGeneration: Long
    ): Boolean {
        // Checked both before and after the suspending DataStore read, because a logout or a new
        // save can land while waiting.
        if (isActiveLogout() || authSessionGeneration() != expectedGeneration) return false
        val storedRefreshToken = refreshFlow.first()
        if (storedRefreshToken != expectedRefreshToken) return false
        if (isActiveLogout() || authSessionGeneration() != expectedGeneration) return false
        listeningLeaseStore.clearAll()
        kickedSignal.tryEmit(expectedGeneration)
        return true
    }

    // Login path that only commits if no other session change happened since the caller captured
    // the generation; unlike save, display is always written.
    suspend fun saveIfAuthGenerationMatches(
        expectedGeneration: Long,
        token: String,
        refreshToken: String,
        userId: String,
        display: String
    ): Boolean {
        var saved = false
        ctx.tokenDataStore.edit {
            if (authSessionGeneration() == expectedGeneration) {
                // Incrementing inside the check lets only one caller win, e.g. two calls that both
                // expect 3: the first saves and moves to 4, the second returns false.
                authSessionGeneration.incrementAndGet()
                activeLogoutAttempt.set(0L)
                listeningLeaseStore.clearAll()
                TokenCache.clearRoomTokens(ctx)
                it[tokenKey] = token
                it[refreshKey] = refreshToken
                it[userIdKey] = userId
                it[accountDisplayKey] = display
                saved = true
            }
        }
        return saved
    }

    /** 강퇴 — 동일 세션 세대·refresh token 컨텍스트일 때만 전체 지움. */
    suspend fun clearIfRefreshContextMatches(
        expectedRefreshToken: String,
        expectedGeneration: Long
    ): Boolean {
        var cleared = false
        ctx.tokenDataStore.edit {
            if (authSessionGeneration() == expectedGeneration &&
                it[refreshKey] == expectedRefreshToken
            ) {
                authSessionGeneration.incrementAndGet()
                listeningLeaseStore.clearAll()
                TokenCache.clearRoomTokens(ctx)
                // Removes every key, including user id and account display.
                it.clear()
                cleared = true
            }
        }
        return cleared
    }

    /** 명시 로그아웃 — Room 캐시도 함께 비운다. */
    suspend fun clear() {
        authSessionGeneration.incrementAndGet()
        listeningLeaseStore.clearAll()
        TokenCache.clearRoomTokens(ctx)
        ctx.tokenDataStore.edit { it.clear() }
    }

}
