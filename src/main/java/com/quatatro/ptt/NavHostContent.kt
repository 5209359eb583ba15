/*
 * Builds the app's navigation graph as a composable function object bound to MainActivity. The
 * graph covers launch, login, profile setup, groups, single-group, QR scan and diagnostics routes.
 * A pending invite comes from the activity's in-memory incomingInvite or, failing that, from the
 * persisted invite store. It is handed to the launch, login and groups screens and to an effect
 * keyed on it. One logout action is built here and shared by the account and group PTT screens.
 */
package com.quatatro.ptt

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class NavHostContent(private val activity: MainActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val navController = rememberNavController()
        val coroutineScope = rememberCoroutineScope()
        val incomingInvite by activity.incomingInvite.collectAsState()
        val persistedPendingInvite by activity.pendingInviteStore.pending.collectAsState(initial = null)
        // The in-memory invite takes priority over the stored one; the result is null only when
        // both are null.
        val pendingInvite = incomingInvite ?: persistedPendingInvite
        fun clearPendingInvite() {
            // Nulling the in-memory invite first lets pendingInvite fall back to the stored value,
            // which the coroutine then clears using the invite captured in this composition.
            activity.incomingInvite.value = null
            coroutineScope.launch { clearPendingInvite(activity, pendingInvite) }
        }
        val onLogout: () -> Unit = {
            coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                val logoutGeneration = activity.tokenStore.beginActiveLogout()
                // Roll back the active-logout marker if anything fails before the tokens are cleared.
                try {
                    closePttBeforeLogout(closePttAction(activity), sessionStopAction(activity.runtimeSessionController))
                    val refreshToken = activity.tokenStore.refreshFlow.first()
                    // runCatching swallows a failed server logout so local tokens are still
                    // cleared; the call is skipped when no refresh token is stored.
                    if (!refreshToken.isNullOrEmpty()) runCatching { activity.pttRepo.logout(refreshToken) }
                    activity.tokenStore.clear()
                } catch (error: Throwable) {
                    // The generation from beginActiveLogout selects which marker to roll back;
                    // rethrowing means the navigation below never runs after a failure.
                    activity.tokenStore.cancelActiveLogout(logoutGeneration)
                    throw error
                }
                // Pops back to the start destination, then opens login while removing "launch", so
                // Back cannot return into the signed-out session.
                navController.popBackStack(navController.graph.startDestinationId, inclusive = false)
                navController.navigate("login") { popUpTo("launch") { inclusive = true }; launchSingleTop = true }
            }
        }
        // Keyed on pendingInvite, so each change cancels the previous run and starts a new one.
        LaunchedEffect(pendingInvite) { inviteEffect(pendingInvite, navController) }
        // Unit keys make these two effects start once when this content enters composition.
        LaunchedEffect(Unit) { pttStartupEffect(activity) }
        LaunchedEffect(Unit) { deepLinkEffect(activity, navController) }
        NavHost(navController = navController, startDestination = "launch") {
            composable("launch") { launchScreen(navController, activity, pendingInvite)(this, it) }
            composable("login") { loginScreen(pendingInvite, navController, activity)(this, it) }
            composable("profile-setup") { profileSetupScreen(navController, activity)(this, it) }
            composable("talk-preparation") { talkPreparationScreen(activity, navController)(this, it) }
            composable("account") { accountScreen(navController, onLogout)(this, it) }
            // roomListeningActive is a query argument that reads as false when omitted.
            composable("diagnostics?roomListeningActive={roomListeningActive}", arguments = listOf(navArgument("roomListeningActive") { type = NavType.BoolType; defaultValue = false })) {
                diagnosticsScreen(navController)(this, it)
            }
            composable("groups?launchNotice={launchNotice}", arguments = listOf(navArgument("launchNotice") { type = NavType.StringType; nullable = true; defaultValue = null })) {
                groupsScreen(activity, navController, pendingInvite, ::clearPendingInvite)(this, it)
            }
            composable("group/{id}") { groupScreen(navController)(this, it) }
            composable("group/{id}/join-requests") { joinRequestsScreen(navController)(this, it) }
            // silent is declared as a string argument with default "false", so the screen receives
            // text rather than a boolean.
            composable("group/{id}/ptt?silent={silent}&directCallTarget={directCallTarget}", arguments = listOf(
                navArgument("silent") { type = NavType.StringType; defaultValue = "false" },
                navArgument("directCallTarget") { type = NavType.StringType; defaultValue = "" },
            )) { groupPttScreen(activity, navController, onLogout)(this, it) }
            composable("group/{id}/members") { groupMembersScreen(navController)(this, it) }
            composable("qr-scan") { qrScanScreen(navController)(this, it) }
            composable("group/{id}/edit") { groupEditScreen(navController)(this, it) }
        }
    }
}
