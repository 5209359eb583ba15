/*
 * Lists the two outcomes of a permission check made before talking: finish, or show diagnostics.
 */
package com.quatatro.ptt.ui.screens

enum class TalkPreparationPermissionAction {
    Complete,

    ShowDiagnostics,
}
