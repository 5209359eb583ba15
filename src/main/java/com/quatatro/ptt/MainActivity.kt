/*
 * Hosts the Compose UI and connects activity lifecycle events to shared app services. onCreate
 * decides whether the launch splash stays up, captures any invite link from the launching intent,
 * and sets the Compose content. onNewIntent captures later links the same way. The splash stays
 * visible until releaseLaunchSplash clears launchDecisionPending, and that flag survives
 * recreation through the saved-instance bundle. onStart and onStop set AppForegroundState, while
 * onResume and onStop notify the runtime session controller.
 */
package com.quatatro.ptt

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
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
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var authRepo: AuthRepository
    @Inject lateinit var pttRepo: PttRepository
    @Inject lateinit var tokenStore: TokenStore
    @Inject lateinit var pendingInviteStore: PendingInviteStore
    @Inject lateinit var fcmTokenManager: FcmTokenManager
    @Inject lateinit var liveKit: PttLiveKitManager
    @Inject lateinit var runtimeSessionController: PttRuntimeSessionController
    /**
     * Built in onCreate rather than injected, so reading it before onCreate throws an
     * uninitialized-property error.
     */
    lateinit var talkPreparationStore: TalkPreparationStore
    /**
     * Makes onPostResume attempt the startup prompts at most once per activity instance. It is not
     * saved in the bundle, so a recreated activity tries again.
     */
    private var startupProtectionPromptsAttempted = false

    /**
     * Holds the latest parsed invite for the UI to observe. It stays null until an intent carries
     * a link that parses.
     */
    val incomingInvite = MutableStateFlow<PendingInvite?>(null)
    /**
     * Polled by the splash keep-on-screen condition, so true keeps the splash visible. It is read
     * and written from separate callbacks, hence the volatile marking.
     */
    @Volatile private var launchDecisionPending = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Computed before installSplashScreen so the condition reads the right value from the
        // first check. See initialLaunchDecisionPending for the three cases.
        launchDecisionPending = initialLaunchDecisionPending(
            hasRestoredState = savedInstanceState != null,
            restoredPending = savedInstanceState
                ?.takeIf { it.containsKey(KEY_LAUNCH_DECISION_PENDING) }
                ?.getBoolean(KEY_LAUNCH_DECISION_PENDING),
        )
        // Installed before super.onCreate, as the splash-screen library requires.
        installSplashScreen().setKeepOnScreenCondition { launchDecisionPending }
        super.onCreate(savedInstanceState)
        talkPreparationStore = TalkPreparationStore.from(this)
        // Handles an invite link in the launching intent. onNewIntent covers links that arrive
        // while this activity already exists.
        captureInviteIntent(intent)

        setContent {
            AppTheme { MainActivityOnCreateContent(this) }
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        if (startupProtectionPromptsAttempted) return
        startupProtectionPromptsAttempted = true
        showStartupProtectionPrompts(
            showSystemCleanup = { SystemCleanupExitPrompt.maybePrompt(this) },
            showGenericKeepAlive = { BackgroundKeepAlivePrompt.maybePrompt(this) },
        )
    }

    /**
     * Clears the flag on the next animation frame instead of at once, so the splash is dismissed
     * only as a frame is about to draw.
     */
    fun releaseLaunchSplash() {
        window.decorView.postOnAnimation { launchDecisionPending = false }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so a recreated activity keeps a splash that was not yet released, or skips it if
        // it was already released.
        outState.putBoolean(KEY_LAUNCH_DECISION_PENDING, launchDecisionPending)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        AppForegroundState.isForeground = true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one rather than the
        // launching intent.
        setIntent(intent)
        captureInviteIntent(intent)
    }

    private fun captureInviteIntent(intent: Intent) {
        // An intent without a parsable invite link leaves the current invite unchanged.
        val invite = InviteLinkParser.parse(intent.dataString) ?: return
        incomingInvite.value = invite
        // The in-memory value is set first, so observers see it at once. The save runs in the
        // activity's lifecycle scope and is cancelled if the activity is destroyed before it
        // finishes.
        lifecycleScope.launch { pendingInviteStore.save(invite) }
    }

    // ── Foreground / background hooks for PttRuntimeSessionController ──────────

    override fun onResume() {
        super.onResume()
        runtimeSessionController.onAppForegrounded()
    }

    override fun onStop() {
        // Paired with onStart: the app counts as backgrounded only once the activity is fully
        // stopped, not merely paused.
        AppForegroundState.isForeground = false
        runtimeSessionController.onAppBackgrounded()
        super.onStop()
    }

    /** Read the current FCM device token and hand it to the FCM token manager. */
    fun registerCurrentPushToken() {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { fcmToken ->
            if (fcmToken.isBlank()) return@addOnSuccessListener
            // A failed package lookup yields a null version instead of aborting the registration.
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

/**
 * Example: with no bundle (fresh launch) the result is true and the splash is held. A bundle saved
 * with false gives false. A bundle lacking the key also gives false.
 */
fun initialLaunchDecisionPending(
    hasRestoredState: Boolean,
    restoredPending: Boolean?,
): Boolean {
    return when {
        !hasRestoredState -> true
        restoredPending != null -> restoredPending
        else -> false
    }
}

/**
 * Disconnects LiveKit, then marks the runtime as logged out. An Exception from the disconnect is
 * swallowed, so the second step still runs.
 */
suspend fun closePttBeforeLogout(
    disconnectLiveKit: suspend () -> Unit,
    markRuntimeLoggedOut: () -> Unit,
) {
    try {
        disconnectLiveKit()
    } catch (e: Exception) {
        // A failed disconnect does not stop the logout.
    }
    markRuntimeLoggedOut()
}
