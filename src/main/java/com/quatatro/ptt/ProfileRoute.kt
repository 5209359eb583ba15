/*
 * Profile navigation destination that shows the profile screen with safe-drawing padding and pops
 * the back stack on back.
 */
package com.quatatro.ptt

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quatatro.ptt.ui.screens.ProfileScreen

internal class ProfileRoute(
    private val nav: NavHostController,
    private val handleLogout: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Logout and account deletion share one handler, so both follow the same logout path.
        ProfileScreen(
            onBack = { nav.popBackStack() },
            logout = handleLogout,
            returnLabel = "返回",
            onAccountDeleted = handleLogout,
            modifier = Modifier.safeDrawingPadding(),
        )
    }
}
