/*
 * Holds one background-listening lease record with its identity fields and timestamp.
 */
package com.quatatro.ptt.data.runtime

data class BackgroundListeningLease(
    val leaseId: String,
    val userId: String,
    val authSessionId: String,
    val groupId: String,
    val desired: Boolean,
    val updatedAtMs: Long,
)
