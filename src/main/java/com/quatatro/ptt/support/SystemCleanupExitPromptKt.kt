/*
 * Shows the generic keep-alive prompt only when the cleanup prompt returns false.
 */
@file:JvmName("SystemCleanupExitPromptKt")

package com.quatatro.ptt.support

inline fun showStartupProtectionPrompts(
    showSystemCleanup: () -> Boolean,
    showGenericKeepAlive: () -> Boolean
) {
    if (!showSystemCleanup()) showGenericKeepAlive()
}
