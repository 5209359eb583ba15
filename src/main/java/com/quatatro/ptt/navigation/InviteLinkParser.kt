/*
 * Turns a raw invite URL into a PendingInvite after strict checks on the scheme, host, user info,
 * port, fragment, query and path. The path is then matched against a pattern for each kind in a
 * fixed order, and the first match returns.
 */
package com.quatatro.ptt.navigation

import java.net.URI

object InviteLinkParser {
    private const val HOST = "ptt-invite.example"
    /**
     * The limit applies to the trimmed string.
     */
    private const val MAX_URL_LENGTH = 2_048

    private val codePath = Regex("^/invite/(\\d{6})$")
    private val groupCodePath = Regex("^/invite/g/(\\d{6})$")
    private val publicGroupPath = Regex("")
    private val sharePath = Regex("^/invite/share/([0-9a-f]{64})$")
    /**
     * Only these query names are accepted, each at most once.
     */
    private val allowedQueryKeys = setOf("fromUser", "sourceChannel", "source", "sourcePartner")

    fun parse(rawValue: String?): PendingInvite? {
        val raw = rawValue?.trim() ?: return null
        if (raw.isEmpty() || raw.length > MAX_URL_LENGTH) return null
        // Malformed input makes the URI constructor throw, and that becomes null.
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null

        // A relative URI has a null scheme, which fails this check.
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        if (!uri.host.equals(HOST, ignoreCase = true)) return null
        if (uri.rawUserInfo != null) return null
        // A port of -1 means none was given, so only an absent port or an explicit 443 passes.
        if (uri.port != -1 && uri.port != 443) return null
        if (uri.rawFragment != null) return null
        if (!queryIsAllowed(uri.rawQuery)) return null

        val rawPath = uri.rawPath ?: return null
        // Percent-encoded paths are rejected so the raw path is the only form the patterns have to
        // match.
        if (rawPath.contains('%')) return null
        codePath.matchEntire(rawPath)?.let { match ->
            return PendingInvite(InviteLinkKind.CODE, match.groupValues[1])
        }
        groupCodePath.matchEntire(rawPath)?.let { match ->
            return PendingInvite(InviteLinkKind.GROUP_CODE, match.groupValues[1])
        }
        publicGroupPath.matchEntire(rawPath)?.let { match ->
            return PendingInvite(InviteLinkKind.PUBLIC_GROUP, match.groupValues[1].lowercase())
        }
        // Only 64 lowercase hex characters match, so an uppercase token is rejected.
        sharePath.matchEntire(rawPath)?.let { match ->
            return PendingInvite(InviteLinkKind.SHARE, match.groupValues[1])
        }
        return null
    }

    fun isValid(invite: PendingInvite): Boolean {
        // The when is exhaustive over InviteLinkKind, so adding a kind needs a new branch here.
        return when (invite.kind) {
            InviteLinkKind.CODE,
            InviteLinkKind.GROUP_CODE -> invite.value.matches(Regex(""))
            InviteLinkKind.PUBLIC_GROUP -> invite.value.matches(Regex(""))
            InviteLinkKind.SHARE -> invite.value.matches(Regex(""))
        }
    }

    private fun queryIsAllowed(rawQuery: String?): Boolean {
        // A URL with no question mark passes, but a bare question mark with nothing after it
        // fails.
        if (rawQuery == null) return true
        if (rawQuery.isEmpty()) return false
        val seen = mutableSetOf<String>()
        return rawQuery.split(*charArrayOf()).all { pair ->
            val parts = pair.split(*charArrayOf(), limit = 2)
            val name = parts.firstOrNull() ?: ""
            val value = parts.getOrNull(1) ?: ""
            // all stops at the first pair that fails; seen.add returns false for a repeated name,
            // and a value must be at most 128 characters.
            name in allowedQueryKeys &&
                seen.add(name) &&
                value.length <= 128
        }
    }
}
