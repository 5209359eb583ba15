/*
 * Renders the email login screen. The form fields are held in remembered state, and the email and
 * password-mode fields start from values the view model returns. The screen collects the view
 * model's state and, while the resend delay lasts, updates a local clock once a second to drive a
 * countdown. When a login succeeds it hides the keyboard, clears the secret fields and hands off
 * to the view model unless a login name is still needed. While it is shown it switches off light
 * status bars and restores the earlier setting on dispose.
 */
package com.quatatro.ptt.ui.screens

import android.app.Activity
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.hilt.navigation.compose.hiltViewModel
import com.quatatro.ptt.vm.EmailLoginViewModel
import kotlinx.coroutines.delay

/**
 * Dark scheme applied to the whole screen through MaterialTheme in EmailLoginScreen, with
 * emailLoginOrange as primary.
 */
private val EmailLoginColors = darkColorScheme(
    primary = emailLoginOrange,
    onPrimary = Color(0xFF120800),
    surface = Color(0xFF101111),
    onSurface = Color.White,
    onSurfaceVariant = Color(0xFFDAD6D0),
    outline = Color(0x70FFFFFF),
)

/**
 * Walks the ContextWrapper chain from the view's context to reach the Activity, because the view's
 * context may be a wrapper. If no Activity is found, the controller is null and the bars are left
 * alone.
 */
@Composable
private fun EmailLoginSystemBars() {
    val view = LocalView.current
    DisposableEffect(view) {
        val activity = generateSequence(view.context) { context ->
            (context as? android.content.ContextWrapper)?.baseContext
        }.filterIsInstance<Activity>().firstOrNull()
        val controller = activity?.let { WindowCompat.getInsetsController(it.window, view) }
        // Saves the prior setting so onDispose can put it back. A null controller leaves this
        // null, so nothing is restored.
        val previousLightStatusBars = controller?.isAppearanceLightStatusBars
        controller?.isAppearanceLightStatusBars = false

        onDispose {
            previousLightStatusBars?.let { previous ->
                controller?.isAppearanceLightStatusBars = previous
            }
        }
    }
}
@Composable
fun EmailLoginScreen(
    onLoginSuccess: () -> Unit,
    hasPendingInvite: Boolean = false,
    vm: EmailLoginViewModel = hiltViewModel(),
) {
    // Plain remember keeps these values across recompositions only, not across a recreated
    // activity.
    val email = remember { mutableStateOf(vm.lastIdentifier()) }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val agreed = remember { mutableStateOf(false) }
    val passwordMode = remember { mutableStateOf(vm.preferredPasswordMode()) }
    val recovery = remember { mutableStateOf(false) }
    val confirmPassword = remember { mutableStateOf("") }
    val state = vm.state.collectAsState()
    val keyboard = LocalSoftwareKeyboardController.current
    // Only this value drives the countdown, so it must be refreshed for the seconds label to
    // change.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    EmailLoginSystemBars()
    // Ticks the clock once a second until the retry time is reached
    LaunchedEffect(state.value.retryAt) {
        // Reads retryAt on each pass. A new retryAt cancels this loop and starts a fresh one, and
        // the final assignment below lets remaining reach zero.
        while (System.currentTimeMillis() < state.value.retryAt) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
        now = System.currentTimeMillis()
    }
    // Keyed on needsLoginName too, so a success held back for a login name continues once that
    // flag turns false.
    LaunchedEffect(state.value.success, state.value.needsLoginName) {
        if (state.value.success) {
            keyboard?.hide()
            password.value = ""
            code.value = ""
            confirmPassword.value = ""
            if (!state.value.needsLoginName) vm.continueIfOwned(onLoginSuccess)
        }
    }
    // Ceiling division to whole seconds: 1500 ms left gives 2, 1000 gives 1, and -2000 gives -1,
    // which is coerced to 0.
    val remaining = ((state.value.retryAt - now + 999) / 1000).coerceAtLeast(0)
    MaterialTheme(colorScheme = EmailLoginColors) {
        // Arguments are positional, so their order must match EmailLoginContent's parameter list.
        EmailLoginContent(
            remaining,
            vm,
            keyboard,
            passwordMode,
            hasPendingInvite,
            email,
            code,
            state,
            password,
            agreed,
            recovery,
            confirmPassword,
            onLoginSuccess,
        )
    }
}

@Composable
internal fun EmailLoginCodeRow(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    sendEnabled: Boolean,
    remaining: Long,
    onSend: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The weight gives the field whatever width is left after the 92dp button and the 8dp
        // spacing.
        LoginFixedField(
            value,
            onValueChange,
            "邮箱验证码",
            enabled,
            Modifier.weight(1f),
            numeric = true,
        )
        // Whether the button is enabled comes only from sendEnabled. The countdown changes just
        // the label.
        TextButton(
            onClick = onSend,
            modifier = Modifier
                .width(92.dp)
                .height(48.dp),
            enabled = sendEnabled,
            contentPadding = PaddingValues(0.dp),
        ) {
            LoginFitText(
                text = if (remaining > 0) "$remaining 秒后重发" else "获取验证码",
                height = 48.dp,
                color = LocalContentColor.current,
                centered = true,
            )
        }
    }
}
