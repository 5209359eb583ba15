/*
 * Turns an onboarding failure into display text plus a session-expired flag, checking the
 * exception type, then a numeric code field in the HTTP error body, then the HTTP status.
 */
package com.quatatro.ptt.vm

import com.quatatro.ptt.data.PasswordFlowUnavailable
import com.squareup.moshi.Moshi
import retrofit2.HttpException
import java.io.IOException

/**
 * Maps failures from the password/verification onboarding flow to user-facing messages.
 */
internal object LoginSetupFeedback {

    /** Returned message plus whether the login session has expired (HTTP 401). */
    fun describe(error: Exception): Pair<String, Boolean> {
        if (error is PasswordFlowUnavailable) {
            return "密码设置暂不可用，请稍后重试" to false
        }
        if (error is IOException) {
            return "网络不可用，请重试" to false
        }
        val http = error as? HttpException
            ?: return "未完成，请重试" to false

        // Business error code from the JSON error body, if any.
        val bizCode = try {
            // The body stream can be consumed only once, so it is read into a string first.
            val raw = http.response()?.errorBody()?.string()
            if (raw == null) {
                null
            } else {
                val adapter = Moshi.Builder()
                    .build()
                    .adapter(Map::class.java)
                (adapter.fromJson(raw) as? Map<*, *>)?.get("code")?.let { (it as? Number)?.toInt() }
            }
        } catch (_: Throwable) {
            // Missing body, malformed JSON or a non-numeric code all fall through to the status
            // check.
            null
        }

        // Body codes win over status: a 401 carrying code 2713 returns false, so only an unmatched
        // 401 flags expiry.
        return when (bizCode) {
            2713 -> "验证码错误或已过期" to false
            2714 -> "邮件暂时无法发送，请稍后重试" to false
            2701 -> "登录名已被使用，请更换" to false
            2710 -> "密码需为 6–128 个字符" to false
            2707 -> "操作频繁，请稍后重试" to false
            else -> when (http.code()) {
                401 -> "登录已失效，请重新登录" to true
                429 -> "操作频繁，请稍后重试" to false
                else -> "未完成，请重试" to false
            }
        }
    }
}
