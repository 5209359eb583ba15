/*
 * Selects whether the member sheet lists members or acts as a direct-call picker.
 */
package com.quatatro.ptt.ui.screens

enum class MemberSheetMode {
    MEMBERS,
    DIRECT_CALL_PICKER,
}
