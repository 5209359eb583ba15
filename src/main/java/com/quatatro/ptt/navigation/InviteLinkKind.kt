/*
 * Lists invite link kinds and the string form each one uses on the wire.
 */
package com.quatatro.ptt.navigation

enum class InviteLinkKind(
    val wireValue: String
) {
    CODE("code"),
    GROUP_CODE("group_code"),
    PUBLIC_GROUP("public_group"),
    SHARE("share");

    companion object {
        /**
         * Needs an exact, case-sensitive match and returns null for any unknown string.
         */
        fun fromWireValue(value: String): InviteLinkKind? {
            return entries.firstOrNull { it.wireValue == value }
        }
    }
}
