/*
 * Describes storage for one nullable invite string that can be observed, read and written.
 */
package com.quatatro.ptt.navigation

import kotlinx.coroutines.flow.Flow

interface PendingInvitePersistence {
    fun observe(): Flow<String?>
    suspend fun read(): String?
    suspend fun write(value: String?)
}
