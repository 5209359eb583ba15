/*
 * Turns each recovery attempt into a result. A success resets the failure count. A missing
 * validator or lease, a lease no longer current after runIfCurrent, or a false recover each add
 * one failure. That gives RETRY below invalidLeaseLimit and STOP at it.
 */
package com.quatatro.ptt.service

import com.quatatro.ptt.data.runtime.BackgroundListeningLease
import com.quatatro.ptt.data.runtime.BackgroundListeningLeaseValidator

class BackgroundListeningRecoverySupervisor(
    private val validatorProvider: () -> BackgroundListeningLeaseValidator?,
    private val invalidLeaseLimit: Int = 2,
) {
            private var consecutiveInvalidLeaseTicks: Int = 0

    suspend fun tick(recover: (BackgroundListeningLease) -> Boolean): BackgroundListeningSupervisorResult {
        val validator = validatorProvider()
        val lease = validator?.currentValidLease()
        if (validator == null || lease == null) return recordInvalidLease()

        var recovered = false
        val stillValid = validator.runIfCurrent(lease) {
            recovered = recover(lease)
        }
        if (!stillValid || !recovered) return recordInvalidLease()

        consecutiveInvalidLeaseTicks = 0
        return BackgroundListeningSupervisorResult.RECOVERED
    }

    private fun recordInvalidLease(): BackgroundListeningSupervisorResult {
        consecutiveInvalidLeaseTicks += 1
        // With the default limit of 2, the first failure gives RETRY and the second gives STOP. A
        // success in between restarts the count at 0.
        return if (consecutiveInvalidLeaseTicks >= invalidLeaseLimit) {
            BackgroundListeningSupervisorResult.STOP
        } else {
            BackgroundListeningSupervisorResult.RETRY
        }
    }
}
