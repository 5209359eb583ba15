/*
 * Keeps the desired push-to-talk listening target (group, session id, desired state) in one state
 * flow and drives presence subscriptions to match it. Each public mutator updates that state
 * synchronously through the lease lifecycle and bumps an operation version. It then launches
 * follow-up work on an IO scope, serialized by a mutex, and that work rechecks version, group and
 * desired state before touching presence, so superseded work drops out. Entering a group arms and
 * publishes a background listening lease for the current token identity, while restoring adopts an
 * existing one. Lifecycle callbacks and heartbeats re-ensure presence without superseding pending
 * work.
 */
package com.quatatro.ptt.data.runtime

import android.util.Log
import com.quatatro.ptt.data.PresenceRepository
import com.quatatro.ptt.data.TokenStore
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.util.JwtUtil
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class PttRuntimeSessionController @Inject constructor(
    private val presence: PresenceRepository,
    private val liveKitManager: PttLiveKitManager,
    private val tokenStore: TokenStore,
    private val listeningLeaseStore: BackgroundListeningLeaseStore,
) {
    /**
     * SupervisorJob keeps one failed launched block from cancelling the scope, so later launches
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(PttRuntimeSessionState())
    /**
     * Serializes every launched presence block, so subscribe and unsubscribe calls from different
     * operations never interleave; state itself is written outside this lock by the callers.
     */
    private val operationMutex = Mutex()
    /**
     * Bumped by every state-changing call. Async work compares its captured value to tell whether
     * it is stale.
     */
    private val operationVersion = AtomicLong(0L)
    /**
     * All synchronous state changes from enter, leave, restore and logout go through this object,
     * so lease invalidation or adoption and the state write happen in one step.
     */
    private val leaseLifecycle = BackgroundListeningLeaseLifecycle(listeningLeaseStore)
    val state: StateFlow<PttRuntimeSessionState> = _state.asStateFlow()

    fun enterGroup(groupId: String, reason: String = "enter_group") {
        // A blank group id is ignored entirely: no state change, version bump or presence call.
        val normalizedGroupId = groupId.takeIf { it.isNotBlank() } ?: return
        val operation = leaseLifecycle.invalidateAndRun {
            val generation = operationVersion.incrementAndGet()
            val now = System.currentTimeMillis()
            val previous = _state.value
            val previousGroupId = previous.activeGroupId
            // Re-entering the already active group keeps its session id, so
            // isCurrentListeningSession checks against it stay true; otherwise a new id is built,
            // e.g. group "g1" at 1000 ms gives "g1:1000".
            val nextSessionId = if (previous.activeGroupId == normalizedGroupId && previous.sessionId != null) {
                previous.sessionId
            } else {
                "$normalizedGroupId:$now"
            }
            _state.value = PttRuntimeSessionState(
                activeGroupId = normalizedGroupId,
                sessionId = nextSessionId,
                desiredState = PttRuntimeDesiredState.LISTENING,
                lastReason = reason,
                updatedAtMs = now,
            )
            // Carries the new version and the group being replaced out of the lambda for the
            // launched work.
            Pair(generation, previousGroupId)
        }
        scope.launch {
            operationMutex.withLock {
                // Checked first because another enter, leave, restore or logout may have run
                // between launch and acquiring the lock.
                if (!isCurrentOperation(operation.first, normalizedGroupId, PttRuntimeDesiredState.LISTENING)) {
                    return@withLock
                }
                // Yields null when no token or stored user id exists, when either JWT claim is
                // missing, or when the user ids differ.
                val publishedLease = armCurrentIdentityLease(normalizedGroupId)
                val published = leaseLifecycle.publishIfCurrent(publishedLease) {
                    isCurrentOperation(operation.first, normalizedGroupId, PttRuntimeDesiredState.LISTENING)
                }
                // When the lease is not published, nothing below runs, including the unsubscribe
                // of the previous group.
                if (!published) {
                    return@withLock
                }
                val previousGroupId = operation.second
                // The previous group is dropped only when switching to a different group;
                // re-entering the same group keeps its subscription.
                if (!previousGroupId.isNullOrBlank() && previousGroupId != normalizedGroupId) {
                    presence.unsubscribeGroup(previousGroupId)
                }
                // A connection failure is only logged, and the subscribe below is still attempted.
                runCatching { presence.ensureConnected() }
                    .onFailure { error ->
                        Log.w(TAG, "[RuntimeSession] presence ensure failed reason=$reason groupId=$normalizedGroupId: ${error.message}")
                    }
                // Rechecked because state can be rewritten from another thread while
                // ensureConnected runs.
                if (isCurrentOperation(operation.first, normalizedGroupId, PttRuntimeDesiredState.LISTENING)) {
                    presence.subscribeGroup(normalizedGroupId)
                }
            }
        }
    }

    fun leaveGroup(groupId: String, reason: String = "leave_group") {
        if (groupId.isBlank()) return
        // State and lease are cleared only when the given group is the active one; leaving any
        // other group leaves state untouched.
        val invalidated = leaseLifecycle.invalidateIf {
            if (_state.value.activeGroupId != groupId) {
                false
            } else {
                operationVersion.incrementAndGet()
                _state.value = PttRuntimeSessionState(
                    desiredState = PttRuntimeDesiredState.IDLE,
                    lastReason = reason,
                    updatedAtMs = System.currentTimeMillis(),
                )
                true
            }
        }
        // Both paths unsubscribe, so a leave for an inactive group still drops that group's
        // subscription. This runs on the caller's thread, not under the mutex.
        if (!invalidated) {
            presence.unsubscribeGroup(groupId)
            return
        }
        presence.unsubscribeGroup(groupId)
    }

    fun onAppForegrounded() {
        // LiveKit is notified before the checks, so it hears about foregrounding even when the
        // session is idle or logged out.
        liveKitManager.onAppForegrounded()
        val groupId = _state.value.activeGroupId ?: return
        if (_state.value.desiredState != PttRuntimeDesiredState.LISTENING) return
        // The current version is captured without bumping it, so enterGroup or restore work still
        // queued on the mutex keeps its lease publish and subscribe. This body then re-subscribes
        // the same group unless a later call has superseded it.
        val generation = operationVersion.get()
        scope.launch {
            operationMutex.withLock {
                if (!isCurrentOperation(generation, groupId, PttRuntimeDesiredState.LISTENING)) return@withLock
                runCatching { presence.ensureConnected() }
                    .onFailure { error ->
                        Log.w(TAG, "[RuntimeSession] foreground presence ensure failed groupId=$groupId: ${error.message}")
                    }
                if (isCurrentOperation(generation, groupId, PttRuntimeDesiredState.LISTENING)) {
                    presence.subscribeGroup(groupId)
                }
            }
        }
    }

    fun onAppBackgrounded() {
        // Mirrors onAppForegrounded: LiveKit first, then a non-superseding presence re-ensure for
        // a listening group.
        liveKitManager.onAppBackgrounded()
        val groupId = _state.value.activeGroupId ?: return
        if (_state.value.desiredState != PttRuntimeDesiredState.LISTENING) return
        // Captured without bumping, for the same reason as in onAppForegrounded.
        val generation = operationVersion.get()
        scope.launch {
            operationMutex.withLock {
                if (!isCurrentOperation(generation, groupId, PttRuntimeDesiredState.LISTENING)) return@withLock
                runCatching { presence.ensureConnected() }
                    .onFailure { error ->
                        Log.w(TAG, "[RuntimeSession] background presence ensure failed groupId=$groupId: ${error.message}")
                    }
                if (isCurrentOperation(generation, groupId, PttRuntimeDesiredState.LISTENING)) {
                    presence.subscribeGroup(groupId)
                }
            }
        }
    }

    fun onBackgroundServiceHeartbeat(reason: String) {
        val groupId = _state.value.activeGroupId ?: return
        if (_state.value.desiredState != PttRuntimeDesiredState.LISTENING) return
        // Like the lifecycle callbacks, this does not bump operationVersion, so a heartbeat
        // never supersedes pending enter, restore or lifecycle work. It checks only the group and
        // desired state.
        scope.launch {
            operationMutex.withLock {
                // No version check here, so a heartbeat still runs after a newer enter for the
                // same group, as long as the group and LISTENING state match.
                val current = _state.value
                if (current.activeGroupId != groupId || current.desiredState != PttRuntimeDesiredState.LISTENING) {
                    return@withLock
                }
                runCatching { presence.ensureConnected() }
                    .onFailure { error ->
                        Log.w(
                            TAG,
                            "[RuntimeSession] background service presence ensure failed reason=$reason groupId=$groupId: ${error.message}",
                        )
                    }
                // State is reread after ensureConnected because a leave or logout may have
                // happened meanwhile.
                val afterEnsure = _state.value
                if (afterEnsure.activeGroupId == groupId && afterEnsure.desiredState == PttRuntimeDesiredState.LISTENING) {
                    presence.subscribeGroup(groupId)
                }
            }
        }
    }

    /**
     * Returns the restored session id, or null when the lease has no usable group or
     * adoptIfCurrent returns null.
     */
    fun restoreBackgroundLease(lease: BackgroundListeningLease, reason: String): String? {
        val normalizedGroupId = lease.groupId?.takeIf { it.isNotBlank() } ?: return null
        val operation = leaseLifecycle.adoptIfCurrent(lease) {
            val generation = operationVersion.incrementAndGet()
            val previousGroupId = _state.value.activeGroupId
            // Built from the lease id rather than the clock, so restoring the same lease again
            // yields the same id, e.g. group "g1" with lease "L7" gives "g1:L7".
            val sessionId = "$normalizedGroupId:${lease.leaseId}"
            _state.value = PttRuntimeSessionState(
                activeGroupId = normalizedGroupId,
                sessionId = sessionId,
                desiredState = PttRuntimeDesiredState.LISTENING,
                lastReason = reason,
                updatedAtMs = System.currentTimeMillis(),
            )
            Triple(generation, previousGroupId, sessionId)
        } ?: return null
        scope.launch {
            operationMutex.withLock {
                if (!isCurrentOperation(operation.first, normalizedGroupId, PttRuntimeDesiredState.LISTENING)) {
                    return@withLock
                }
                // Unlike enterGroup, no lease publish is needed here because the lease was adopted
                // as is.
                val previousGroupId = operation.second
                if (!previousGroupId.isNullOrBlank() && previousGroupId != normalizedGroupId) {
                    presence.unsubscribeGroup(previousGroupId)
                }
                runCatching { presence.ensureConnected() }
                    .onFailure { error ->
                        Log.w(
                            TAG,
                            "[RuntimeSession] restored presence ensure failed reason=$reason groupId=$normalizedGroupId: ${error.message}",
                        )
                    }
                if (isCurrentOperation(operation.first, normalizedGroupId, PttRuntimeDesiredState.LISTENING)) {
                    presence.subscribeGroup(normalizedGroupId)
                }
            }
        }
        // Returned right away; presence work may still be pending or may later be skipped as
        // stale.
        return operation.third
    }

    /**
     * True only while all three match, so any leave, logout or switch to another group invalidates
     * older session ids.
     */
    fun isCurrentListeningSession(groupId: String, sessionId: String): Boolean {
        val current = _state.value
        return current.activeGroupId == groupId &&
            current.sessionId == sessionId &&
            current.desiredState == PttRuntimeDesiredState.LISTENING
    }

    fun markLoggedOut(reason: String = "logout") {
        // Always invalidates and resets state, even when no group was active.
        val previousGroupId = leaseLifecycle.invalidateAndRun {
            operationVersion.incrementAndGet()
            val previous = _state.value.activeGroupId
            _state.value = PttRuntimeSessionState(
                desiredState = PttRuntimeDesiredState.LOGGED_OUT,
                lastReason = reason,
                updatedAtMs = System.currentTimeMillis(),
            )
            previous
        }
        // Unsubscribe and disconnect run directly on the caller's thread, outside the mutex, so
        // pending launched blocks fail their own checks afterward.
        if (!previousGroupId.isNullOrBlank()) {
            presence.unsubscribeGroup(previousGroupId)
        }
        presence.disconnect()
    }

    /**
     * The parameter shadows the field, so the field is read through this.
     */
    private fun isCurrentOperation(
        operationVersion: Long,
        groupId: String,
        desiredState: PttRuntimeDesiredState,
    ): Boolean {
        // Stale if any call has bumped the version since capture, or if group or desired state no
        // longer match.
        val current = _state.value
        return this.operationVersion.get() == operationVersion &&
            current.activeGroupId == groupId &&
            current.desiredState == desiredState
    }

    private suspend fun armCurrentIdentityLease(groupId: String): BackgroundListeningLease? {
        // Each identity step returning null ends the lease attempt, so no lease is armed without a
        // token, stored user id, subject and session claim.
        val jwt = tokenStore.tokenFlow.first() ?: return null
        val storedUserId = tokenStore.userIdFlow.first() ?: return null
        val tokenUserId = JwtUtil.extractSub(jwt) ?: return null
        val sessionId = JwtUtil.extractSessionId(jwt) ?: return null
        // A token whose subject differs from the stored user id arms no lease.
        if (storedUserId != tokenUserId) return null
        return listeningLeaseStore.arm(
            userId = tokenUserId,
            authSessionId = sessionId,
            groupId = groupId,
        )
    }

    companion object {
        private const val TAG = "PttRuntimeSession"
    }
}
