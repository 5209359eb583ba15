/*
 * Flags for which actions a member row allows, plus an optional hint.
 */
package com.quatatro.ptt.ui.screens

data class MemberActionPermissions(
    val canOpen: Boolean,
    val canDirectCall: Boolean,
    val canRemark: Boolean,
    val canChangeRole: Boolean,
    val canRemove: Boolean,
    val canTransferOwner: Boolean,
    val rowHint: String?,
)
