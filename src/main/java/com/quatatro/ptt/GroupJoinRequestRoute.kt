/*
 * Shows the join-request screen for one group, taking the group id from the back stack entry and
 * popping the stack when the screen asks to go back.
 */
package com.quatatro.ptt

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quatatro.ptt.ui.share.GroupJoinRequestScreen

internal class GroupJoinRequestRoute(
    private val nav: NavHostController
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing argument bundle or id yields an empty string, not null.
        val id = backStackEntry.arguments?.getString("id").orEmpty()
        GroupJoinRequestScreen(groupId = id, onBack = { nav.popBackStack() })
    }
}
