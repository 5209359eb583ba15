package com.quatatro.ptt

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quatatro.ptt.ui.screens.GroupDetailScreen

internal class GroupDetailRoute(private val nav: NavHostController) :
    @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing id argument becomes an empty string rather than null.
        val id = backStackEntry.arguments?.getString("id") ?: ""
        GroupDetailScreen(
            groupId = id,
            onBack = { nav.popBackStack() },
            onOpenPTT = { groupId -> nav.navigate("group/$groupId/ptt") },
            onOpenRecords = { },
            onOpenMembers = { groupId -> nav.navigate("group/$groupId/members") },
            onOpenJoinRequests = { groupId -> nav.navigate("group/$groupId/join-requests") },
            onNavigateToGroups = {
                nav.navigate("groups") {
                    // Pops everything above the existing groups entry but keeps it;
                    // launchSingleTop stops a second groups copy being stacked on top.
                    popUpTo("groups") { inclusive = false }
                    launchSingleTop = true
                }
            },
        )
    }
}
