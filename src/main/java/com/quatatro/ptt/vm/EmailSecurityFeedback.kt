/*
 * Turns password input and failed email requests into fixed Chinese user messages. Both error
 * mappers first use a numeric code parsed from the HTTP error body and then fall back to the HTTP
 * status, so server text is never shown.
 */
package com.quatatro.ptt.vm

import com.quatatro.ptt.data.PasswordFlowUnavailable
import com.squareup.moshi.Moshi

import java.io.IOException

import retrofit2.HttpException

object EmailSecurityFeedback {
    /** Checks the 6-128 code-point length range. */
    fun passwordProblem(password: String): String? {
        // Counts code points rather than UTF-16 chars, so an emoji stored as a surrogate pair
        // counts as one character.
        val characters = password.codePointCount(0, password.length)
        return when {
            characters < 6 -> "至少输入 6 位"
            characters > 128 -> "最多输入 128 位"
            else -> null
        }
    }

    fun loginMessage(error: Exception, passwordMode: Boolean): String {
        if (error is IOException) return "网络不可用，请重试"
        val http = error as? HttpException ?: return "结果未确认，请重试"
        return when (http.businessCode()) {
            2713 -> "验证码错误或已过期"
            // Code 2700 and status 401 mean wrong credentials only in password mode; otherwise
            // they mean a bad verification code.
            2700 -> if (passwordMode) "账号或密码错误" else "验证码错误或已过期"
            2707 -> "操作频繁，请稍后重试"
            2714 -> "邮件暂时无法发送，请稍后重试"
            else -> when (http.code()) {
                401 -> if (passwordMode) "账号或密码错误" else "验证码错误或已过期"
                429 -> "操作频繁，请稍后重试"
                else -> "结果未确认，请重试"
            }
        }
    }

    /**
     * Unlike loginMessage, unmatched errors return the caller's fallback, and a 401 here means the
     * session has expired.
     */
    fun message(error: Exception, fallback: String): String = when {
        error is PasswordFlowUnavailable -> "密码设置暂不可用，请稍后重试"
        error is IOException -> "网络不可用，请重试"
        error is HttpException -> when (error.businessCode()) {
            2713 -> "验证码错误或已过期"
            2710 -> "密码需为 6–128 个字符"
            2707 -> "操作频繁，请稍后重试"
            2714 -> "邮件暂时无法发送，请稍后重试"
            2712 -> "注销前请先转让群主或解散频道"
            else -> when (error.code()) {
                401 -> "登录已失效，请重新登录后再操作"
                429 -> "操作频繁，请稍后重试"
                else -> fallback
            }
        }
        else -> fallback
    }

    /** Derive only known backend semantics; never display arbitrary server text. */
    private fun HttpException.businessCode(): Int? = runCatching {
        // A missing body, malformed JSON or non-numeric code gives null, so callers fall through
        // to the HTTP status.
        val text = response()?.errorBody()?.string() ?: return null
        @Suppress("UNCHECKED_CAST")
        val body = Moshi.Builder().build().adapter(Map::class.java).fromJson(text) as? Map<String, Any?>
        (body?.get("code") as? Number)?.toInt()
    }.getOrNull()

}
