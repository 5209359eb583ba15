package com.quatatro.ptt

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.core.util.Consumer
import android.content.Intent
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quatatro.ptt.data.runtime.PttRuntimeSessionController
import com.quatatro.ptt.navigation.PendingInvite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The content of one NavHost destination, as `composable(route) { … }` hands it over. */
internal typealias Destination = @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit

internal fun launchScreen(nav: NavHostController, activity: MainActivity, pendingInvite: PendingInvite?): Destination =
    { LaunchResolverEntry(nav, activity, pendingInvite, it) }

internal fun loginScreen(pendingInvite: PendingInvite?, nav: NavHostController, activity: MainActivity): Destination =
    { EmailLoginRoute(pendingInvite, nav, activity)(this, it) }

internal fun profileSetupScreen(nav: NavHostController, activity: MainActivity): Destination = { ProfileSetupRoute(nav, activity)(this, it) }

internal fun talkPreparationScreen(activity: MainActivity, nav: NavHostController): Destination = { TalkPreparationRoute(activity, nav)(this, it) }

internal fun accountScreen(nav: NavHostController, onLogout: () -> Unit): Destination = { ProfileRoute(nav, onLogout)(this, it) }

internal fun diagnosticsScreen(nav: NavHostController): Destination = { DiagnosticsRoute(nav)(this, it) }

internal fun groupsScreen(
    activity: MainActivity,
    nav: NavHostController,
    invite: PendingInvite?,
    clearPendingInvite: () -> Unit,
): Destination = { GroupListRoute(activity, nav, invite, clearPendingInvite)(this, it) }

internal fun groupScreen(nav: NavHostController): Destination = { GroupDetailEntry(nav, it) }

internal fun joinRequestsScreen(nav: NavHostController): Destination = { GroupJoinRequestRoute(nav).Content(this, it) }

internal fun groupPttScreen(activity: MainActivity, nav: NavHostController, onLogout: () -> Unit): Destination =
    { RoomRoute(activity, nav, onLogout).Content(this, it) }

internal fun groupMembersScreen(nav: NavHostController): Destination = { MembersRoute(nav).Content(this, it) }

internal fun qrScanScreen(nav: NavHostController): Destination = { QrScanRoute(nav)(this, it) }

/** The group's settings live in its detail screen, so editing opens that. */
internal fun groupEditScreen(nav: NavHostController): Destination = { GroupDetailEntry(nav, it) }

internal fun closePttAction(activity: MainActivity): suspend () -> Unit = DisconnectLiveKit(activity)

internal fun sessionStopAction(controller: PttRuntimeSessionController): () -> Unit = LogoutReference(controller)

internal suspend fun CoroutineScope.clearPendingInvite(activity: MainActivity, invite: PendingInvite?) =
    ClearPendingInvite(activity, invite)(this)

/** Screens used while signing in; an invite or a notification waits until the user is past them. */
private val authenticationRoutes = setOf("launch", "login", "profile-setup", "talk-preparation")

// Open the groups screen for an incoming invite unless the user is still signing in.
internal fun inviteEffect(pendingInvite: PendingInvite?, nav: NavHostController) {
    // The effect is keyed on the invite, so it does not re-run after sign-in
    // finishes for the same invite.
    if (pendingInvite == null) return
    val currentRoute = nav.currentDestination?.route ?: return
    val authenticationRelatedRoute = currentRoute in authenticationRoutes
    // Screens used while signing in are never interrupted, and groups is not
    // pushed again if it is already current. The invite is still kept in
    // pendingInviteStore.
    if (authenticationRelatedRoute || currentRoute.startsWith("groups")) return
    nav.navigate("groups") { launchSingleTop = true }
}

// Register/validate FCM token as soon as the app starts with a stored session.
internal suspend fun pttStartupEffect(activity: MainActivity) {
    // This runs each time a non-blank session token is emitted.
    // registerCurrentPushToken returns at once, so collectLatest cancelling a run
    // does not stop a Firebase request already started.
    activity.tokenStore.tokenFlow.collectLatest { storedToken ->
        if (!storedToken.isNullOrBlank()) {
            activity.registerCurrentPushToken()
        }
    }
}

/**
 * Ends the session when it is kicked, and opens the screen a tapped join-request notification
 * names (its push_type and push_group_id extras) once the user is past signing in.
 */
internal suspend fun deepLinkEffect(activity: MainActivity, nav: NavHostController) = coroutineScope {
    launch { collectKickedEvents(activity, nav) }
    callbackFlow {
        trySend(activity.intent)
        val listener = Consumer<Intent> { trySend(it) }
        activity.addOnNewIntentListener(listener)
        awaitClose { activity.removeOnNewIntentListener(listener) }
    }.collect { intent ->
        val type = intent.getStringExtra("push_type") ?: return@collect
        val groupId = intent.getStringExtra("push_group_id")
        intent.removeExtra("push_type")
        nav.currentBackStackEntryFlow.first { it.destination.route !in authenticationRoutes }
        val route = when {
            groupId == null -> "groups"
            type == "JOIN_REQUEST" -> "group/$groupId/join-requests"
            type == "JOIN_APPROVED" -> "group/$groupId/ptt"
            else -> "groups"
        }
        nav.navigate(route) {
            // An open room is replaced, as the room's channel switch does, not reused.
            if (route.endsWith("/ptt")) popUpTo("group/{id}/ptt?silent={silent}&directCallTarget={directCallTarget}") { inclusive = true }
            launchSingleTop = true
        }
    }
}
