/*
 * Keeps at most one pending invite as a "kind|value" string and validates it on both save and
 * read, so invalid data is never returned. Raw string I/O goes through the persistence object; the
 * injected constructor builds a context-based one. The pending flow decodes each raw value it
 * receives.
 */
package com.quatatro.ptt.navigation

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * App-private persistence for a single pending invitation.
 */
@Singleton
class PendingInviteStore internal constructor(
    private val persistence: PendingInvitePersistence,
) {
    @Inject
    constructor(@ApplicationContext context: Context) : this(DataStorePendingInvitePersistence(context))

    val pending: Flow<PendingInvite?> = persistence.observe().map(::decode)

    suspend fun save(invite: PendingInvite) {
        // An invalid invite is dropped without notice, and any invite saved earlier stays in
        // place.
        if (InviteLinkParser.isValid(invite)) persistence.write(invite.encode())
    }

    suspend fun get(): PendingInvite? = decode(persistence.read())

    suspend fun clear(expected: PendingInvite? = null) {
        // With an expected invite, the store is cleared only if the stored invite equals it by ==.
        // Without one, it is cleared unconditionally.
        if (expected == null || get() == expected) persistence.write(null)
    }

    private fun PendingInvite.encode(): String = "${kind.wireValue}|${value}"

    internal fun decode(raw: String?): PendingInvite? {
        // The limit of 2 keeps any later '|' inside the value, so "x|a|b" gives ["x", "a|b"].
        val parts = raw?.split('|', limit = 2) ?: return null
        if (parts.size != 2) return null
        val kind = InviteLinkKind.fromWireValue(parts[0]) ?: return null
        return PendingInvite(kind, parts[1]).takeIf { InviteLinkParser.isValid(it) }
    }
}

internal val Context.pendingInviteDataStore: DataStore<Preferences> by preferencesDataStore(name = "pending_invite")

internal val pendingInviteKey = stringPreferencesKey("canonical_invite")
