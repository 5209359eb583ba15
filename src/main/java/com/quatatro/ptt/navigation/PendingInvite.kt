/*
 * Pairs an invite kind with the value taken from its link path.
 */
package com.quatatro.ptt.navigation

data class PendingInvite(
    val kind: InviteLinkKind,
    val value: String
)
