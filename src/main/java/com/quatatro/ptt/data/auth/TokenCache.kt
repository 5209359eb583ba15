/*
 * Stores the last room id, per-room tokens and a short-lived membership check result in one
 * private SharedPreferences file. A membership record holds a user id, room id and timestamp, and
 * counts as verified only when both ids match and it is under ten minutes old. Clearing the last
 * room also drops the membership record, and clearRoomTokens removes every per-room token as well.
 */
package com.quatatro.ptt.data.auth

import android.content.Context
import android.content.SharedPreferences

object TokenCache {
    private const val PREF_NAME = "ptt_auth_cache"
    private const val KEY_LAST_ROOM_ID = "auth_last_room_id"
    private const val KEY_MEMBERSHIP_USER_ID = "launch_membership_user_id"
    private const val KEY_MEMBERSHIP_ROOM_ID = "launch_membership_room_id"
    private const val KEY_MEMBERSHIP_VERIFIED_AT_MS = "launch_membership_verified_at_ms"
    /**
     * 10 × 60 × 1000 = 600000 ms, so the membership check lasts ten minutes.
     */
    private const val MEMBERSHIP_TTL_MS = 10L * 60L * 1000L

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun getLastRoomId(context: Context): String? =
        prefs(context).getString(KEY_LAST_ROOM_ID, null)

    fun setLastRoomId(context: Context, roomId: String) {
        // A blank id is never stored; it clears instead, which also wipes the membership record.
        if (roomId.isBlank()) {
            clearLastRoomId(context)
            return
        }
        prefs(context).edit().putString(KEY_LAST_ROOM_ID, roomId).apply()
    }

    fun clearLastRoomId(context: Context) {
        prefs(context).edit()
            .remove(KEY_LAST_ROOM_ID)
            .remove(KEY_MEMBERSHIP_USER_ID)
            .remove(KEY_MEMBERSHIP_ROOM_ID)
            .remove(KEY_MEMBERSHIP_VERIFIED_AT_MS)
            .apply()
    }

    fun setMembershipVerified(
        context: Context,
        userId: String,
        roomId: String,
        verifiedAtMs: Long = System.currentTimeMillis(),
    ) {
        prefs(context)
            .edit()
            .putString(KEY_MEMBERSHIP_USER_ID, userId)
            .putString(KEY_MEMBERSHIP_ROOM_ID, roomId)
            .putLong(KEY_MEMBERSHIP_VERIFIED_AT_MS, verifiedAtMs)
            .apply()
    }

    fun isMembershipVerified(
        context: Context,
        userId: String,
        roomId: String,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean {
        val cachedPrefs = prefs(context)
        // With no stored time, nowMs − Long.MIN_VALUE overflows to a negative age, so the check
        // below fails.
        val verifiedAtMs = cachedPrefs.getLong(KEY_MEMBERSHIP_VERIFIED_AT_MS, Long.MIN_VALUE)
        // An age below zero (a future timestamp, e.g. after a clock change) is rejected, as is an
        // age of exactly 600000 ms.
        val ageMs = nowMs - verifiedAtMs
        return cachedPrefs.getString(KEY_MEMBERSHIP_USER_ID, null) == userId &&
            cachedPrefs.getString(KEY_MEMBERSHIP_ROOM_ID, null) == roomId &&
            ageMs >= 0L && ageMs < MEMBERSHIP_TTL_MS
    }

    /**
     * Tokens are keyed by the shared "auth_last_token_" prefix plus the room id, which is how
     * clearRoomTokens finds them all.
     */
    fun getToken(context: Context, roomId: String): String? =
        prefs(context).getString("auth_last_token_$roomId", null)

    fun setToken(context: Context, roomId: String, token: String) {
        prefs(context).edit().putString("auth_last_token_$roomId", token).apply()
    }

    fun clearRoomTokens(context: Context) {
        val cachedPrefs = prefs(context)
        val editor = cachedPrefs.edit().remove(KEY_LAST_ROOM_ID)
        // Matching keys are queued on one editor, so a single apply removes them together.
        cachedPrefs.all.keys
            .filter {
                it.startsWith("auth_last_token_") ||
                    it == KEY_MEMBERSHIP_USER_ID ||
                    it == KEY_MEMBERSHIP_ROOM_ID ||
                    it == KEY_MEMBERSHIP_VERIFIED_AT_MS
            }
            .forEach { editor.remove(it) }
        editor.apply()
    }
}
