/*
 * Shows the talk preparation screen and routes its three actions. Skipping records completion in
 * the activity's store before moving to "groups", so the login and profile setup routes go
 * straight to "launch" afterwards. Diagnostics opens with room listening off, and account is
 * pushed on top.
 */
package com.quatatro.ptt

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quatatro.ptt.ui.screens.TalkPreparationScreen

internal class TalkPreparationRoute(
    private val activity: MainActivity,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        TalkPreparationScreen(
            onSkip = {
                activity.talkPreparationStore.markCompleted()
                nav.navigate("groups") {
                    // The preparation screen is removed inclusively, so Back from "groups" does
                    // not return to it.
                    popUpTo("talk-preparation") { inclusive = true }
                    launchSingleTop = true
                }
            },
            onOpenDiagnostics = {
                nav.navigate("diagnostics?roomListeningActive=false")
            },
            onOpenAccount = { nav.navigate("account") },
        )
    }
}
