/*
 * Immutable bundle of a role screen's title, menu label, icon and action names.
 */
package com.quatatro.ptt.ui.role

import androidx.compose.ui.graphics.vector.ImageVector

internal data class RoleConfig(
    val title: String,
    val menuLabel: String,
    val icon: ImageVector,
    val actions: List<String>,
)
