/*
 * Persists login choices in a private preferences file: the last trimmed identifier, whether
 * password mode was last used, and a per-user flag that shouldOffer checks and markHandled sets.
 */
package com.quatatro.ptt.data

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LoginSetupStore @Inject constructor(@ApplicationContext context: Context) {
    private val preferences = context.getSharedPreferences("login_setup", Context.MODE_PRIVATE)

    fun shouldOffer(outcome: EmailLoginOutcome): Boolean {
        // Offer only when the outcome has no password and this user's flag is absent or false.
        return !outcome.passwordAvailable && !preferences.getBoolean(key(outcome.userId), false)
    }

    fun lastIdentifier(): String = preferences.getString("last_identifier", "").orEmpty()

    fun passwordMode(): Boolean = preferences.getBoolean("password_mode", false)

    fun rememberLogin(identifier: String, passwordAvailable: Boolean) {
        preferences.edit()
            .putString("last_identifier", identifier.trim())
            .putBoolean("password_mode", passwordAvailable)
            .apply()
    }

    fun preferPassword() {
        preferences.edit().putBoolean("password_mode", true).apply()
    }

    fun markHandled(userId: String) {
        // commit() writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(preferences.edit().putBoolean(key(userId), true).commit()) { "无法保存设置，请重试" }
    }

    /**
     * Flag keys are the 64-character lowercase hex SHA-256 of the user id.
     */
    private fun key(userId: String): String = MessageDigest.getInstance("SHA-256")
        .digest(userId.toByteArray())
        .joinToString("") { byte -> "%02x".format(byte) }
}
