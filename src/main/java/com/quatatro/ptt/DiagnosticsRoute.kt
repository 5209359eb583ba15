/*
 * Navigation destination that reads a room-listening flag from the back-stack entry's arguments
 * and shows the diagnostics screen, which pops the back stack on back.
 */
package com.quatatro.ptt

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quatatro.ptt.ui.diagnostics.DiagnosticsScreen

internal class DiagnosticsRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing arguments bundle gives false, and Bundle.getBoolean also returns false when
        // the key is absent.
        val roomListeningActive =
            backStackEntry.arguments?.getBoolean("roomListeningActive")
                ?: false
        DiagnosticsScreen(
            roomListeningActive = roomListeningActive,
            onBack = { nav.popBackStack() },
        )
    }
}
