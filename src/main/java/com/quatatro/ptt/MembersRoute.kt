/*
 * Shows a group's members page and turns its callbacks into navigation. Opening the room either
 * replaces the members page or the room entry beneath it, and tapping a member opens the room with
 * a direct call target.
 */
package com.quatatro.ptt

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quatatro.ptt.ui.screens.MembersPage

internal class MembersRoute(
    private val nav: NavHostController
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val id = backStackEntry.arguments?.getString("id").orEmpty()
        // Read once per composition; this is the unfilled route template of the entry below, so it
        // is compared with template strings, not concrete ids.
        val previousRoute = nav.previousBackStackEntry?.destination?.route
        MembersPage(groupId = id, onBack = { nav.popBackStack() }, onPrimaryAction = {
            nav.navigate("group/" + id + "/ptt?silent=true") {
                // Came from the room: replace that room entry; otherwise replace the members page
                if (previousRoute == "group/{id}/ptt" || previousRoute == "group/{id}/ptt?silent={silent}&directCallTarget={directCallTarget}") {
                    // Inclusive pop removes the room entry too, so the new room entry replaces it
                    // instead of stacking a second room.
                    popUpTo("group/{id}/ptt?silent={silent}&directCallTarget={directCallTarget}") { inclusive = true }
                } else {
                    popUpTo("group/{id}/members") { inclusive = true }
                }
                // Keeps a second copy of the destination off the stack if it is already on top.
                launchSingleTop = true
            }
        }, onJoinRequests = {
            nav.navigate("group/" + it + "/join-requests")
        }, onMemberClick = { member ->
            nav.navigate("group/" + id + "/ptt?silent=true&directCallTarget=" + Uri.encode(member.userId)) {
                popUpTo("group/{id}/members") { inclusive = true }
                launchSingleTop = true
            }
        })
    }
}
