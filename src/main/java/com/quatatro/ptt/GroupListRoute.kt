/*
 * Group-list navigation destination: on entry it clears the last room ID cached by TokenCache,
 * then connects the group list screen to the nav controller. QR scan results and camera denial
 * reach the screen as flows read from the entry's saved state, and the launch notice comes from
 * the entry's arguments. The pending invite and its consume callback are passed straight through
 * to the screen.
 */
package com.quatatro.ptt

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quatatro.ptt.data.auth.TokenCache
import com.quatatro.ptt.navigation.PendingInvite
import com.quatatro.ptt.ui.screens.GroupListScreen

internal class GroupListRoute(
    private val activity: MainActivity,
    private val nav: NavHostController,
    private val invite: PendingInvite?,
    private val clearPendingInvite: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // 清除上次進入的房間 ID
        LaunchedEffect(Unit) { TokenCache.clearLastRoomId(activity) }
        // QR scan and camera-denied results arrive through this entry's saved state under these
        // keys; the result stays null and the denial false until one is written.
        val qrResultFlow =
            backStackEntry.savedStateHandle
                .getStateFlow<String?>("qr_result", null)
        val cameraDeniedFlow =
            backStackEntry.savedStateHandle
                .getStateFlow("camera_denied", false)
        // Null when no launchNotice argument was supplied.
        val launchNoticeText =
            backStackEntry.arguments?.getString("launchNotice")
        // Each row action builds its route from the room ID, so room 42 opens group/42/ptt,
        // group/42 or group/42/edit. Dismissing the join sheet opens the QR scanner, which later
        // writes qr_result.
        GroupListScreen(
            onPttClick = { roomId -> nav.navigate("group/$roomId/ptt") },
            onGroupDetailClick = { roomId -> nav.navigate("group/$roomId") },
            onEditGroupClick = { roomId -> nav.navigate("group/$roomId/edit") },
            onJoinSheetDismiss = { nav.navigate("qr-scan") },
            qrResultFlow = qrResultFlow,
            cameraDenied = cameraDeniedFlow,
            launchNotice = launchNoticeText,
            pendingInvite = invite,
            onPendingInviteConsumed = clearPendingInvite,
            onAccountClick = { nav.navigate("account") },
        )
    }
}
