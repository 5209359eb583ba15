package com.quatatro.ptt.ui.components

/**
 * Action button configuration for dialogs
 *
 * @param label Button text
 * @param onClick Click callback
 */
data class DialogAction(
    val label: String,
    val onClick: () -> Unit
)
