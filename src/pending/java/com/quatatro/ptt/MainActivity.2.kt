package com.quatatro.ptt

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.quatatro.ptt.data.AuthRepository
import com.quatatro.ptt.data.PttRepository
import com.quatatro.ptt.data.TokenStore
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.data.runtime.PttRuntimeSessionController
import com.quatatro.ptt.navigation.InviteLinkParser
import com.quatatro.ptt.navigation.PendingInvite
import com.quatatro.ptt.navigation.PendingInviteStore
import com.quatatro.ptt.onboarding.TalkPreparationStore
import com.quatatro.ptt.push.FcmTokenManager
import com.quatatro.ptt.support.AppForegroundState
import com.quatatro.ptt.support.BackgroundKeepAlivePrompt
import com.quatatro.ptt.support.SystemCleanupExitPrompt
import com.quatatro.ptt.support.showStartupProtectionPrompts
import com.quatatro.ptt.ui.theme.AppTheme
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MainActivity : ComponentActivity() {
    @Inject lateinit var authRepo: AuthRepository
    @Inject lateinit var pttRepo: PttRepository
    @Inject lateinit var tokenStore: TokenStore
    @Inject lateinit var pendingInviteStore: PendingInviteStore
    @Inject lateinit var fcmTokenManager: FcmTokenManager
    @Inject lateinit var liveKit: PttLiveKitManager
    @Inject lateinit var runtimeSessionController: PttRuntimeSessionController
    /**
     * Not injected; it is built from this activity in onCreate and must not be read before that.
     */
    private lateinit var talkPreparationStore: TalkPreparationStore
    private var startupProtectionPromptsAttempted = false

    private val incomingInvite = MutableStateFlow<PendingInvite?>(null)
    /**
     * Written by onCreate and the postOnAnimation callback, and read by the splash keep-on-screen
     * condition.
     */
    @Volatile private var launchDecisionPending = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // When state is restored, the saved flag is read only if its key is present, because
        // getBoolean would return false for a missing key and end the splash too early.
        launchDecisionPending = initialLaunchDecisionPending(
            restoredState = savedInstanceState != null,
            savedLaunchDecisionPending = savedInstanceState
                ?.takeIf { it.containsKey(KEY_LAUNCH_DECISION_PENDING) }
                ?.getBoolean(KEY_LAUNCH_DECISION_PENDING),
        )
        // This must run before super.onCreate. The splash stays up as long as the condition reads
        // true, so the flag must already be set here.
        installSplashScreen().setKeepOnScreenCondition { launchDecisionPending }
        super.onCreate(savedInstanceState)
        talkPreparationStore = TalkPreparationStore.from(this)
        captureInviteIntent(intent)

        setContent {
            AppTheme {
                val scope = rememberCoroutineScope()
                val snackbar = remember { SnackbarHostState() }
                val nav = rememberNavController()

                val hasProfileFetchError by authRepo.hasProfileFetchError.collectAsState()
                // A null initial value means login state is not known yet, which is kept distinct
                // from false.
                val isLoggedIn by authRepo.isLoggedIn.collectAsState(initial = null)
                val needsProfileSetup by authRepo.needsProfileSetup.collectAsState(initial = null)
                val pdpaConsentMissing by authRepo.pdpaConsentMissing.collectAsState(initial = false)
                var profilePdpaAccepted by remember { mutableStateOf(false) }
                val preparationDismissed by talkPreparationStore.dismissedFlow()
                    .collectAsState(initial = null)
                val pendingInvite = incomingInvite.collectAsState().value

                val startDestination = launchDestination(
                    isLoggedIn = isLoggedIn,
                    hasProfileFetchError = hasProfileFetchError,
                    needsProfileSetup = needsProfileSetup,
                    profilePdpaAccepted = profilePdpaAccepted,
                    pdpaConsentMissing = pdpaConsentMissing,
                    talkPreparationDismissed = preparationDismissed,
                )

                // This re-runs whenever the computed destination changes. Each run only schedules
                // the splash release, so repeated changes are harmless.
                LaunchedEffect(startDestination) {
                    releaseLaunchSplash()
                }

                // Register/validate FCM token as soon as the app starts with a stored session.
                LaunchedEffect(Unit) {
                    // This runs each time a non-blank session token is emitted.
                    // registerCurrentPushToken returns at once, so collectLatest cancelling a run
                    // does not stop a Firebase request already started.
                    tokenStore.tokenFlow.collectLatest { storedToken ->
                        if (!storedToken.isNullOrBlank()) {
                            registerCurrentPushToken()
                        }
                    }
                }

                Scaffold(
                    modifier        = Modifier
                        .background(MaterialTheme.colorScheme.background)
                        .fillMaxSize(),
                    snackbarHost    = { SnackbarHost(snackbar) },
                    containerColor  = MaterialTheme.colorScheme.background,
                ) { innerPadding ->
                    NavHost(
                        navController    = nav,
                        startDestination = "launch",
                        modifier         = Modifier.padding(innerPadding),
                    ) {
                        composable("launch") {
                            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
                        }

                        composable("login") {
                            LoginScreen(
                                onLoggedIn = {
                                    nav.navigate(profileSetupDestinationForAuthenticatedUser()) {
                                        // Clears the whole back stack so Back from the next screen
                                        // cannot return to login.
                                        popUpTo(0) { inclusive = true }
                                    }
                                },
                            )
                        }

                        composable("profile-setup") {
                            ProfileSetupScreen(
                                onProfileSaved = {
                                    nav.navigate("talk-preparation") {
                                        // Removes profile-setup so Back from talk-preparation does
                                        // not reopen the form.
                                        popUpTo("profile-setup") { inclusive = true }
                                        launchSingleTop = true
                                    }
                                },
                            )
                            // Keyed on both values so the check re-runs when either one changes.
                            // This advances the user without the save callback once the shown
                            // condition holds.
                            LaunchedEffect(needsProfileSetup, profilePdpaAccepted) {
                                if (shouldAdvanceProfileCapableSession(
                                        needsProfileSetup,
                                        profilePdpaAccepted,
                                    )
                                ) {
                                    nav.navigate("talk-preparation") {
                                        // Drops any existing talk-preparation entry before pushing
                                        // a new one. Profile-setup stays underneath it on this
                                        // path.
                                        popUpTo("talk-preparation") { inclusive = true }
                                        launchSingleTop = true
                                    }
                                }
                            }
                        }

                        composable("talk-preparation") {
                            TalkPreparationScreen(
                                onFinished = {
                                    nav.navigate("groups") {
                                        // Empties the back stack so Back from groups leaves the
                                        // app instead of returning to onboarding.
                                        popUpTo(0) { inclusive = true }
                                        launchSingleTop = true
                                    }
                                },
                            )
                        }

                        composable("groups") {
                            ProtectedApplicationContent {
                                GroupsScreen(
                                    onGroupClick = { group ->
                                        nav.navigate(Route.talk(group.id))
                                    },
                                    onNavigateToProfile = {
                                        nav.navigate(Route.PROFILE_SETTINGS)
                                    },
                                    onNavigateToPrivacySettings = {
                                        nav.navigate(Route.PRIVACY_SETTINGS)
                                    },
                                    onLogout = {
                                        scope.launch {
                                            authRepo.logout()
                                            // Navigation waits for logout to finish, then clears
                                            // the stack so no protected screen stays reachable.
                                            nav.navigate("login") { popUpTo(0) { inclusive = true } }
                                        }
                                    },
                                )
                            }
                        }

                        composable(Route.PROFILE_SETTINGS) {
                            ProtectedApplicationContent {
                                ProfileSettingsScreen(
                                    onBack = { nav.popBackStack() },
                                    onNavigateToPrivacySettings = {
                                        nav.navigate(Route.PRIVACY_SETTINGS)
                                    },
                                )
                            }
                        }

                        composable(Route.PRIVACY_SETTINGS) {
                            ProtectedApplicationContent {
                                PrivacySettingsScreen(onBack = { nav.popBackStack() })
                            }
                        }

                        composable(
                            route     = Route.TALK_PATTERN,
                            arguments = Route.talkArguments,
                            deepLinks = Route.talkDeepLinks,
                        ) { backStack ->
                            val groupId = backStack.arguments?.getString("groupId")
                                ?: return@composable
                            ProtectedApplicationContent {
                                TalkScreen(
                                    groupId        = groupId,
                                    onLeaveGroup   = { nav.popBackStack() },
                                    onNavigateBack = { nav.popBackStack() },
                                )
                            }
                        }
                    }
                    ProtectedSessionRedirect(
                        navController = nav,
                        sessionInvalid = authRepo.sessionInvalid,
                    )
                    // Open the groups screen for an incoming invite unless the user is still signing in.
                    LaunchedEffect(pendingInvite) {
                        // The effect is keyed on the invite, so it does not re-run after sign-in
                        // finishes for the same invite.
                        if (pendingInvite == null) return@LaunchedEffect
                        val currentRoute = nav.currentDestination?.route ?: return@LaunchedEffect
                        val authenticationRelatedRoute = currentRoute in setOf(
                            "launch",
                            "login",
                            "profile-setup",
                            "talk-preparation",
                        )
                        // Screens used while signing in are never interrupted, and groups is not
                        // pushed again if it is already current. The invite is still kept in
                        // pendingInviteStore.
                        if (authenticationRelatedRoute || currentRoute.startsWith("groups")) return@LaunchedEffect
                        nav.navigate("groups") { launchSingleTop = true }
                    }
                }
            }
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // The flag is not saved, so each new activity instance attempts the prompts once, on its
        // first resume.
        if (startupProtectionPromptsAttempted) return
        startupProtectionPromptsAttempted = true
        showStartupProtectionPrompts(
            showCleanupPrompt = { SystemCleanupExitPrompt.maybePrompt(this) },
            showKeepAlivePrompt = { BackgroundKeepAlivePrompt.maybePrompt(this) },
        )
    }

    private fun releaseLaunchSplash() {
        // Clearing the flag is deferred to the next animation frame, so the splash stays up until
        // the content for the chosen destination has had a frame to draw.
        window.decorView.postOnAnimation { launchDecisionPending = false }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so that a recreated activity keeps the splash up if no launch decision had been
        // made before recreation.
        outState.putBoolean(KEY_LAUNCH_DECISION_PENDING, launchDecisionPending)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        AppForegroundState.setForeground(true)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Lets later getIntent calls see the newest intent rather than the launch one.
        setIntent(intent)
        captureInviteIntent(intent)
    }

    private fun captureInviteIntent(intent: Intent) {
        val invite = InviteLinkParser.parse(intent.dataString) ?: return
        // StateFlow drops a value equal to the current one, so capturing the same invite twice
        // does not re-trigger navigation.
        incomingInvite.value = invite
        // The save is cancelled if the activity is destroyed before it completes.
        lifecycleScope.launch { pendingInviteStore.save(invite) }
    }

    // ── Foreground / background hooks for PttRuntimeSessionController ──────────

    override fun onResume() {
        super.onResume()
        runtimeSessionController.onAppForegrounded()
    }

    override fun onStop() {
        // The flag is cleared before the controller is notified, so anything reading
        // AppForegroundState during onAppBackgrounded sees the app as backgrounded.
        AppForegroundState.setForeground(false)
        runtimeSessionController.onAppBackgrounded()
        super.onStop()
    }

    /** Read the current FCM device token and hand it to the FCM token manager. */
    private fun registerCurrentPushToken() {
        // Only success is handled, so a failed token fetch is silently dropped, and a blank token
        // is never forwarded.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { fcmToken ->
            if (fcmToken.isBlank()) return@addOnSuccessListener
            // A package lookup failure becomes null, and versionName itself may also be null.
            val appVersion = runCatching {
                packageManager.getPackageInfo(packageName, 0).versionName
            }.getOrNull()
            fcmTokenManager.onNewToken(fcmToken, appVersion, Build.MODEL)
        }
    }

    private companion object {
        const val KEY_LAUNCH_DECISION_PENDING = "launch_decision_pending"
    }
}
