/*
 * Stores the pending invite as one optional string preference in a DataStore reached through
 * pendingInviteDataStore on the context, under pendingInviteKey.
 */
package com.quatatro.ptt.navigation

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal class DataStorePendingInvitePersistence(
    private val context: Context
) : PendingInvitePersistence {
    override fun observe(): Flow<String?> {
        // Emits null whenever the key is absent.
        return context.pendingInviteDataStore.data.map { preferences -> preferences[pendingInviteKey] }
    }

    override suspend fun read(): String? {
        // Takes the current stored value from the first emission of observe.
        return observe().first()
    }

    override suspend fun write(value: String?) {
        context.pendingInviteDataStore.edit { preferences ->
            if (value == null) {
                preferences.remove(pendingInviteKey)
            } else {
                preferences[pendingInviteKey] = value
            }
        }
    }
}
