/*
 * Shows one group's push-to-talk room, reading id, silent flag and optional direct call target
 * from the route. It records the room as the last one opened and wires the screen's callbacks to
 * navigation, logout and the activity's runtime session.
 */
package com.quatatro.ptt

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quatatro.ptt.ui.screens.RoomScreen

internal class RoomRoute(
    private val activity: MainActivity,
    private val nav: NavHostController,
    private val handleLogout: () -> Unit
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val id = backStackEntry.arguments?.getString("id").orEmpty()
        // Only the exact string "true" counts; a missing value or "TRUE" gives false.
        val silent = backStackEntry.arguments?.getString("silent") == "true"
        // Blank or missing targets become null.
        val directCallTarget = backStackEntry.arguments?.getString("directCallTarget")
            ?.takeIf { it.isNotBlank() }
        // Keyed on id, so it runs again only when the room id changes.
        LaunchedEffect(id) { setLastRoomId(activity, id) }
        RoomScreen(
            id,
            activity.tokenStore.accountDisplayFlow.collectAsState(initial = null).value,
            silent,
            directCallTarget,
            { if (!nav.popBackStack()) nav.navigate("groups") { popUpTo("group/{id}/ptt?silent={silent}&directCallTarget={directCallTarget}") { inclusive = true }; launchSingleTop = true } },
            { nav.navigate("group/" + id + "/members") },
            { nav.navigate("group/" + it + "/ptt") { popUpTo("group/{id}/ptt?silent={silent}&directCallTarget={directCallTarget}") { inclusive = true }; launchSingleTop = true } },
            { nav.navigate("group/" + it) },
            { nav.navigate("group/" + it + "/join-requests") },
            { nav.navigate("diagnostics?roomListeningActive=true") },
            handleLogout,
            runtimeSession = activity.runtimeSessionController
        )
    }
}
