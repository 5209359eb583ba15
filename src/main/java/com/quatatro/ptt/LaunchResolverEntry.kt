/*
 * Wires the launch resolver screen's outcomes to navigation, and each outcome replaces the launch
 * destination with popUpTo inclusive and single top. Both signed-in outcomes first ask the talk
 * preparation store whether preparation is completed, and go to talk-preparation instead when it
 * is not. The channels outcome may carry a notice that is passed to the group list as a query
 * argument. The activity's releaseLaunchSplash is passed as the callback for when a decision is
 * committed.
 */
package com.quatatro.ptt

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quatatro.ptt.navigation.PendingInvite
import com.quatatro.ptt.ui.screens.LaunchResolverScreen

@Composable
fun AnimatedContentScope.LaunchResolverEntry(
    nav: NavHostController,
    activity: MainActivity,
    pendingInvite: PendingInvite?,
    backStackEntry: NavBackStackEntry,
) {
    LaunchResolverScreen(
        onNavigateLogin = { nav.navigate("login") { popUpTo("launch") { inclusive = true }; launchSingleTop = true } },
        onNavigateChannels = { noticeMessage ->
            if (activity.talkPreparationStore.isCompleted()) {
                // A null or blank notice gives plain groups; otherwise the notice is URI-encoded
                // so characters such as spaces or & cannot break the route, e.g. "a b" becomes
                // launchNotice=a%20b.
                nav.navigate(
                    if (noticeMessage.isNullOrBlank()) {
                        "groups"
                    } else {
                        "groups?launchNotice=${Uri.encode(noticeMessage)}"
                    }
                ) {
                    popUpTo("launch") { inclusive = true }
                    launchSingleTop = true
                }
            } else {
                nav.navigate("talk-preparation") { popUpTo("launch") { inclusive = true }; launchSingleTop = true }
            }
        },
        onNavigateRoom = { groupId ->
            if (activity.talkPreparationStore.isCompleted()) {
                // With a pending invite, go to the group list instead of straight to PTT.
                nav.navigate(
                    if (pendingInvite != null) {
                        "groups"
                    } else {
                        "group/$groupId/ptt"
                    }
                ) {
                    popUpTo("launch") { inclusive = true }
                    launchSingleTop = true
                }
            } else {
                nav.navigate("talk-preparation") { popUpTo("launch") { inclusive = true }; launchSingleTop = true }
            }
        },
        onDecisionCommitted = activity::releaseLaunchSplash,
    )
}
