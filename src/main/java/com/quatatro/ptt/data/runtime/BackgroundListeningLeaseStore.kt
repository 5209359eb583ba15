/*
 * Persists at most one background-listening lease in a private SharedPreferences file, with one
 * key per field. arm replaces whatever is stored with a freshly generated lease. Readers rebuild
 * the lease from those keys and return it only when every string field is present and non-blank.
 * readValid, runIfCurrent and isCurrent also require desired plus a matching identity or lease id.
 * Every read and write holds the shared PROCESS_LOCK, which other classes also take to make
 * check-then-act sequences atomic within the process. Storage exceptions and failed commits become
 * null or false rather than propagating.
 */
package com.quatatro.ptt.data.runtime

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Durable auth-bound authority for background listening. Any absent, malformed,
 * cross-user, stopped, or superseded lease must fail closed.
 */
@Singleton
class BackgroundListeningLeaseStore private constructor(
    private val preferences: SharedPreferences,
) {
    @Inject constructor(
        @ApplicationContext context: Context,
    ) : this(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE))

    @VisibleForTesting
    internal constructor(preferences: SharedPreferences, testOnly: Unit) : this(preferences)

    fun arm(
        userId: String,
        authSessionId: String,
        groupId: String,
    ): BackgroundListeningLease? {
        // Blank input returns null before any id is generated or anything is written, so the
        // stored lease is left untouched.
        if (userId.isBlank() || authSessionId.isBlank() || groupId.isBlank()) return null
        val lease = BackgroundListeningLease(
            leaseId = UUID.randomUUID().toString(),
            userId = userId,
            authSessionId = authSessionId,
            groupId = groupId,
            desired = true,
            updatedAtMs = System.currentTimeMillis(),
        )
        synchronized(PROCESS_LOCK) {
            return try {
                // clear() in the same edit drops every key of the previous lease, so no stale
                // field can mix with the new ones; commit() is synchronous and reports whether the
                // write succeeded.
                val committed = preferences.edit()
                    .clear()
                    .putString(KEY_LEASE_ID, lease.leaseId)
                    .putString(KEY_USER_ID, lease.userId)
                    .putString(KEY_AUTH_SESSION_ID, lease.authSessionId)
                    .putString(KEY_GROUP_ID, lease.groupId)
                    .putBoolean(KEY_DESIRED, lease.desired)
                    .putLong(KEY_UPDATED_AT_MS, lease.updatedAtMs)
                    .commit()
                if (committed) lease else {
                    // After a failed commit, a wipe is attempted so a partial lease cannot be read
                    // back; the wipe's own outcome is ignored.
                    runCatching { preferences.edit().clear().commit() }
                    null
                }
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Checks neither user nor session, only that a complete lease is stored with desired set.
     */
    fun peekDesired(): BackgroundListeningLease? = synchronized(PROCESS_LOCK) {
        readLocked()?.takeIf { it.desired }
    }

    fun readValid(
        userId: String,
        authSessionId: String,
    ): BackgroundListeningLease? = synchronized(PROCESS_LOCK) {
        readLocked()
            ?.takeIf { it.desired && it.userId == userId && it.authSessionId == authSessionId }
    }

    fun clearIfMatches(leaseId: String): Boolean = synchronized(PROCESS_LOCK) {
        // A blank id never matches; on a match, the result is whether the clearing commit
        // succeeded.
        if (leaseId.isBlank() || preferences.getString(KEY_LEASE_ID, null) != leaseId) {
            false
        } else {
            clearLocked()
        }
    }

    // Re-reads immediately before side effects and holds the process lease lock while the
    // callback runs, so an in-process leave cannot interleave.
    fun runIfCurrent(
        leaseId: String,
        action: () -> Unit,
    ): Boolean = synchronized(PROCESS_LOCK) {
        val current = readLocked()
        // Example: stored id "a" with desired false and argument "a" gives false, and the action
        // does not run.
        if (leaseId.isBlank() || current?.leaseId != leaseId || !current.desired) {
            false
        } else {
            // Runs while PROCESS_LOCK is held, so an action that waits on another thread needing
            // this lock would deadlock.
            action()
            true
        }
    }

    fun isCurrent(leaseId: String): Boolean = synchronized(PROCESS_LOCK) {
        val current = readLocked()
        leaseId.isNotBlank() && current?.leaseId == leaseId && current.desired
    }

    @VisibleForTesting
    internal fun <T> withLeaseLock(action: () -> T): T = synchronized(PROCESS_LOCK) {
        action()
    }

    fun clearAll(): Boolean = synchronized(PROCESS_LOCK) { clearLocked() }

    private fun readLocked(): BackgroundListeningLease? {
        return try {
        // Each return null exits readLocked early when a string key is missing or blank; desired
        // defaults to false and the timestamp to 0.
        BackgroundListeningLease(
            leaseId = preferences.getString(KEY_LEASE_ID, null)?.takeIf { it.isNotBlank() }
                ?: return null,
            userId = preferences.getString(KEY_USER_ID, null)?.takeIf { it.isNotBlank() }
                ?: return null,
            authSessionId = preferences.getString(KEY_AUTH_SESSION_ID, null)
                ?.takeIf { it.isNotBlank() } ?: return null,
            groupId = preferences.getString(KEY_GROUP_ID, null)?.takeIf { it.isNotBlank() }
                ?: return null,
            desired = preferences.getBoolean(KEY_DESIRED, false),
            updatedAtMs = preferences.getLong(KEY_UPDATED_AT_MS, 0L),
        )
    } catch (_: Exception) {
        null
    }
    }

    /**
     * Wipes every key in the file and reports the commit result, with any exception mapped to
     * false.
     */
    private fun clearLocked(): Boolean = try {
        preferences.edit().clear().commit()
    } catch (_: Exception) {
        false
    }

    companion object {
        const val PREFERENCES_NAME = "background_listening_lease"
        const val KEY_LEASE_ID = "lease_id"
        const val KEY_USER_ID = "user_id"
        const val KEY_AUTH_SESSION_ID = "auth_session_id"
        const val KEY_GROUP_ID = "group_id"
        const val KEY_DESIRED = "desired"
        const val KEY_UPDATED_AT_MS = "updated_at_ms"
        /**
         * A single monitor object on the companion, shared by every instance and by outside
         * callers that need lease operations serialized.
         */
        val PROCESS_LOCK = Any()
    }
}
