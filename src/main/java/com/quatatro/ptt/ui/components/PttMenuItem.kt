/*
 * Pairs one PTT menu action with its icon, label and tag id.
 */
package com.quatatro.ptt.ui.components

internal data class PttMenuItem(
    val action: PttMenuAction,
    val icon: String,
    val label: String,
    val tagId: String
)
