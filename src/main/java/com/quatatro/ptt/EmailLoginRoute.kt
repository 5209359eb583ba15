/*
 * Renders the email login screen for its navigation destination and, once login succeeds, sends
 * the user on to "launch" if the activity's talk-preparation store reports completion, or to
 * "talk-preparation" otherwise. The pending invite is used only to tell the screen whether one
 * exists.
 */
package com.quatatro.ptt

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quatatro.ptt.navigation.PendingInvite
import com.quatatro.ptt.ui.screens.EmailLoginScreen

internal class EmailLoginRoute(
    private val pendingInvite: PendingInvite?,
    private val nav: NavHostController,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        EmailLoginScreen(
            onLoginSuccess = { navigateFromLogin(nav, activity) },
            hasPendingInvite = pendingInvite != null,
        )
    }

    companion object {
        private fun navigateFromLogin(nav: NavHostController, activity: MainActivity) {
            // The store is read when login succeeds, not when the route is built. Popping "login"
            // inclusively removes the login screen so Back cannot return to it, and
            // launchSingleTop avoids stacking a duplicate of the target.
            nav.navigate(if (activity.talkPreparationStore.isCompleted()) "launch" else "talk-preparation") {
                popUpTo("login") { inclusive = true }
                launchSingleTop = true
            }
        }
    }
}
