/*
 * Submits the initial password with a cached setup grant and returns the new session. On an HTTP
 * error it reads a numeric code from the error body; one code clears the grant and throws
 * PasswordSetupExpired, and other errors are rethrown.
 */
package com.quatatro.ptt.data

import com.quatatro.ptt.data.dto.EmailInitialPassword
import com.quatatro.ptt.data.dto.EmailSession
import com.quatatro.ptt.di.AuthRequestContext
import com.squareup.moshi.Moshi
import retrofit2.HttpException

internal class InitialPasswordRequest(
    private val repository: EmailAuthRepository,
    private val cached: EmailAuthRepository.SetupGrant,
    private val password: String
) {
    suspend operator fun invoke(context: AuthRequestContext): EmailSession = try {
        repository.data(
            repository.credentialApi.emailInitialPassword(
                EmailInitialPassword(cached.value.grant, password),
                context
            )
        )
    } catch (exception: HttpException) {
        // peek() reads the body without consuming it; any parse failure yields null, so the
        // original exception is rethrown.
        val code = runCatching {
            exception.response()?.errorBody()?.source()?.peek()?.readString(Charsets.UTF_8)
                ?.let { raw ->
                    Moshi.Builder().build()
                        .adapter(Map::class.java)
                        .fromJson(raw)?.get("code") as? Number
                }?.toInt()
        }.getOrNull()
        // 2715: the setup grant has expired on the server
        if (code == 2715) {
            // Clears the grant only if it still holds this cached one, so a newer grant survives.
            repository.setupGrant.compareAndSet(cached, null)
            throw PasswordSetupExpired()
        } else throw exception
    }
}
