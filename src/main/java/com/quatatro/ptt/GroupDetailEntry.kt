/*
 * Binds the group detail screen to navigation: it reads the group id argument and turns each
 * screen callback into a route under group/{id}, a back pop, or a return to the group list.
 */
package com.quatatro.ptt

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quatatro.ptt.ui.screens.GroupDetailScreen

@Composable
fun AnimatedContentScope.GroupDetailEntry(
    nav: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // A missing id argument becomes an empty string rather than failing here.
    val gid = backStackEntry.arguments?.getString("id") ?: ""
    GroupDetailScreen(
        groupId = gid,
        onBack = { nav.popBackStack() },
        onPttClick = {
            nav.navigate("group/$it/ptt")
        },
        onEditGroup = { nav.navigate("group/$it/edit") },
        onMembersClick = { nav.navigate("group/$it/members") },
        onJoinRequestsClick = { nav.navigate("group/$it/join-requests") },
        onLifecycleCompleted = { nav.navigate("groups") { popUpTo("groups") { inclusive = false }; launchSingleTop = true } },
    )
}
