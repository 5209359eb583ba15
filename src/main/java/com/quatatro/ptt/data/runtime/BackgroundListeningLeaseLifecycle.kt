package com.quatatro.ptt.data.runtime

/**
 * Tracks the lease published by this process. Invalidation clears it from the store under
 * the shared process lock, and publication is conditional on the caller's current identity
 * check.
 */
internal class BackgroundListeningLeaseLifecycle(
    private val store: BackgroundListeningLeaseStore,
) {
    /**
     * Null means this process has adopted no lease, so clearLocked falls back to wiping the whole
     * store.
     */
    private var activeLeaseId: String? = null

    fun publishIfCurrent(
        lease: BackgroundListeningLease?,
        isCurrent: () -> Boolean,
    ): Boolean = synchronized(BackgroundListeningLeaseStore.PROCESS_LOCK) {
        // A stale caller removes only its own lease, so any newer lease stays in place.
        if (!isCurrent()) {
            lease?.let { store.clearIfMatches(it.leaseId) }
            false
        } else {
            activeLeaseId = lease?.leaseId
            true
        }
    }

    /**
     * The block runs before the clear, so the lease is still current while it executes.
     */
    fun <T> invalidateAndRun(block: () -> T): T = synchronized(
        BackgroundListeningLeaseStore.PROCESS_LOCK,
    ) {
        val result = block()
        clearLocked()
        result
    }

    // Clears the lease only when the block reports success.
    fun invalidateIf(block: () -> Boolean): Boolean = synchronized(
        BackgroundListeningLeaseStore.PROCESS_LOCK,
    ) {
        if (!block()) {
            false
        } else {
            clearLocked()
            true
        }
    }

    // Runs the block and adopts the lease only while it is still current in the store.
    fun <T> adoptIfCurrent(lease: BackgroundListeningLease, block: () -> T): T? = synchronized(
        BackgroundListeningLeaseStore.PROCESS_LOCK,
    ) {
        // The check and the adoption both happen under the lock, so no clear can slip in between
        // them.
        if (!store.isCurrent(lease.leaseId)) {
            null
        } else {
            val result = block()
            activeLeaseId = lease.leaseId
            result
        }
    }

    private fun clearLocked() {
        val currentLeaseId = activeLeaseId
        if (currentLeaseId == null) {
            store.clearAll()
        } else {
            store.clearIfMatches(currentLeaseId)
        }
        activeLeaseId = null
    }
}
