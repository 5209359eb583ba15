/*
 * Shows one group's detail screen using the "id" argument of the back-stack entry. Each screen
 * callback becomes a navigation to a sub-route built from the group id the screen passes back,
 * such as "group/42/members" for id 42. Editing the group currently triggers no navigation.
 */
package com.quatatro.ptt

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quatatro.ptt.ui.screens.GroupDetailScreen

internal class GroupDetailRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing arguments bundle or "id" key yields an empty string, which is passed to the
        // screen unchanged.
        val id = backStackEntry.arguments?.getString("id") ?: ""
        GroupDetailScreen(
            groupId = id,
            onBack = { nav.popBackStack() },
            onPttClick = { groupId -> nav.navigate("group/$groupId/ptt") },
            onEditGroup = { },
            onMembersClick = { groupId -> nav.navigate("group/$groupId/members") },
            onJoinRequestsClick = { groupId -> nav.navigate("group/$groupId/join-requests") },
            onLifecycleCompleted = {
                nav.navigate("groups") {
                    // Every entry above "groups" is popped but "groups" itself is kept, and
                    // launchSingleTop reuses it instead of pushing a second copy.
                    popUpTo("groups") { inclusive = false }
                    launchSingleTop = true
                }
            },
        )
    }
}
