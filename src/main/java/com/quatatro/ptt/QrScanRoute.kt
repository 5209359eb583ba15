/*
 * Runs the QR scan screen and hands its outcome back to whichever screen opened it by writing into
 * that entry's saved state handle, then pops itself. A denied camera permission sets
 * "camera_denied" to true. A parsed code sets "qr_result" to an encoded string.
 */
package com.quatatro.ptt

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quatatro.ptt.ui.screens.QrScanScreen
import com.quatatro.ptt.util.QrParseResult

internal class QrScanRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val previousEntry = nav.previousBackStackEntry
        // With no previous entry the handle is null, so results and denials are dropped silently
        // while the pop still happens.
        val previousHandle = previousEntry?.savedStateHandle
        // For example, a CodeWithName result with code "A1" and name "Team" is stored as
        // "full:A1:Team", and a CodeOnly result with code "A1" is stored as "code:A1".
        QrScanScreen(
            onBack = { nav.popBackStack() },
            onCameraPermissionDenied = {
                previousHandle?.set("camera_denied", true)
                nav.popBackStack()
            },
            onResult = { result ->
                // Encoded as "code:<code>" or "full:<code>:<name>" for the previous screen
                val value = when (result) {
                    is QrParseResult.CodeOnly -> "code:${result.code}"
                    is QrParseResult.CodeWithName -> "full:${result.code}:${result.name}"
                }
                previousHandle?.set("qr_result", value)
                nav.popBackStack()
            },
        )
    }
}
