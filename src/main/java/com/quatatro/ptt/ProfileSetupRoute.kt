/*
 * Shows the profile setup screen and, when setup is done, checks the talk-preparation store at
 * that moment. It continues to "launch" if preparation is completed and to "talk-preparation" if
 * not. This is the same choice the login route makes after a successful login.
 */
package com.quatatro.ptt

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quatatro.ptt.ui.screens.ProfileSetupScreen

internal class ProfileSetupRoute(
    private val nav: NavHostController,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        ProfileSetupScreen(
            onDone = { navigateFromProfileSetup(nav, activity) },
        )
    }

    companion object {
        private fun navigateFromProfileSetup(nav: NavHostController, activity: MainActivity) {
            nav.navigate(if (activity.talkPreparationStore.isCompleted()) "launch" else "talk-preparation") {
                // Popping "profile-setup" inclusively drops the setup screen from the back stack,
                // so Back from the next screen does not reopen it.
                popUpTo("profile-setup") { inclusive = true }
                launchSingleTop = true
            }
        }
    }
}
