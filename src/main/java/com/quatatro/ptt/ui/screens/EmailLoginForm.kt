/*
 * Lays out the login form inside the caller's Column. It switches between a password layout and a
 * code layout on passwordMode. The form holds no state: every value comes in as a parameter and
 * every edit or tap goes out through a callback, so the caller owns clearing fields and choosing
 * requests. Which buttons are enabled comes from loginState (busy, challengeId, message), the
 * consent flag, LoginIdentifier.valid on the identifier and the cooldown.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.quatatro.ptt.data.LoginIdentifier
import com.quatatro.ptt.vm.EmailLoginState

/**
 * Renders the email login form from state held by the caller. Every input and button is disabled
 * while loginState is busy, so nothing can be edited while a request is running.
 */
@Composable
internal fun ColumnScope.EmailLoginForm(
    passwordMode: Boolean,
    email: String,
    code: String,
    loginState: EmailLoginState,
    password: String,
    agreed: Boolean,
    cooldownSeconds: Long,
    onEmailChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onAgreedChange: (Boolean) -> Unit,
    onRetry: () -> Unit,
    onSendCode: () -> Unit,
    onPasswordModeChange: (Boolean) -> Unit,
    onVerify: () -> Unit,
    onPasswordLogin: () -> Unit,
    onPasswordRecoveryRequest: () -> Unit,
    confirmation: String,
) {
    // The heading follows the mode, with one title for password login and another for login or
    // sign-up by code.
    LoginFitText(
        text = if (passwordMode) "密码登录" else "登录 / 注册",
        size = 22f,
        bold = true
    )
    // One identifier field serves both modes, so switching modes keeps what was typed here.
    LoginFixedField(
        value = email,
        onChange = onEmailChange,
        label = "邮箱或登录名",
        enabled = !loginState.busy,
    )
    // In password mode the consent box and code row are not composed at all, so consent does not
    // gate password login.
    if (passwordMode) LoginFixedField(
        value = password,
        onChange = onPasswordChange,
        label = "密码",
        enabled = !loginState.busy,
        password = true
    )
    else {
        EmailLoginConsent(
            checked = agreed,
            enabled = !loginState.busy,
            onChecked = onAgreedChange
        )
        // Send needs consent, a valid identifier and a cooldown of exactly zero. For example, with
        // 30 seconds left the send button stays disabled even once the other conditions are met.
        EmailLoginCodeRow(
            value = code,
            onValueChange = onCodeChange,
            enabled = !loginState.busy,
            sendEnabled = !loginState.busy && agreed && LoginIdentifier.valid(email) && cooldownSeconds == 0L,
            remaining = cooldownSeconds,
            // Once a challenge exists, sending again is a retry of the same address.
            onSend = if (loginState.challengeId != null) onRetry else onSendCode
        )
    }
    // A view-model message replaces the hint. Password mode shows an empty hint. The polite live
    // region makes screen readers announce each new message.
    LoginFitText(
        text = loginState.message ?: if (passwordMode) "" else "首次验证即注册，支持登录名",
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        color = if (loginState.message != null) emailLoginOrange else Color(0xFFC9C5BE)
    )
    // A valid identifier is required in both modes. For example, in code mode a five-digit code
    // keeps the button disabled even with consent and a challenge. When disabled, the orange fill
    // drops to 35% alpha.
    Button(
        // passwordMode tells which of the two logins applies.
        onClick = if (passwordMode) onPasswordLogin else onVerify,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        // Password mode needs a password; code mode needs consent, a full code and a pending challenge
        enabled = !loginState.busy &&
                LoginIdentifier.valid(email) &&
                (if (passwordMode) password.isNotEmpty()
                else agreed && code.length == 6 && loginState.challengeId != null),
        shape = RoundedCornerShape(15.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = emailLoginOrange,
            contentColor = Color(0xFF120800),
            disabledContainerColor = emailLoginOrange.copy(alpha = 0.35f),
            disabledContentColor = Color.White.copy(alpha = 0.65f)
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        // The label reads busy from loginState, so the spinner appears on the same recomposition
        // that disables the button.
        EmailLoginButtonLabel(loginState)
    }
    // A 44dp row holding the mode switch and, in password mode only, the forgot-password link.
    Row(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
    ) {
        // Passes the opposite of the current mode. The caller decides which fields to clear.
        TextButton(
            onClick = { onPasswordModeChange(!passwordMode) },
            modifier = Modifier.weight(1.0f).height(44.dp),
            enabled = !loginState.busy,
            contentPadding = PaddingValues(0.dp)
        ) {
            EmailLoginRowButtonLabel(passwordMode)
        }
        // With both buttons at weight 1 they split the row evenly. In code mode the mode switch
        // fills the row alone.
        if (passwordMode) TextButton(
            onClick = onPasswordRecoveryRequest,
            modifier = Modifier.weight(1.0f).height(44.dp),
            enabled = !loginState.busy,
            contentPadding = PaddingValues(0.dp)
        ) {
            EmailLoginSecondaryLabel()
        }
    }
}

/**
 * Drawn inside the Button's content row, so the spinner and spacer sit to the left of the text.
 */
@Composable
private fun EmailLoginButtonLabel(
    loginState: EmailLoginState,
) {
    // The spinner and the "登录中…" label appear only while busy.
    if (loginState.busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp,
            strokeCap = StrokeCap.Round
        )
        Spacer(Modifier.width(10.dp))
    }
    // The text is always drawn; only its wording changes with busy.
    LoginFitText(
        text = if (loginState.busy) "登录中…" else "登录"
    )
}

/**
 * The link names the mode a tap switches to, not the current one.
 */
@Composable
private fun EmailLoginRowButtonLabel(
    passwordMode: Boolean,
) {
    LoginFitText(
        text = if (passwordMode) "验证码登录" else "密码登录",
        color = emailLoginOrange
    )
}

/**
 * Shown only in password mode; the tap starts recovery through the caller.
 */
@Composable
private fun EmailLoginSecondaryLabel() {
    LoginFitText(
        text = "忘记密码",
        color = emailLoginOrange
    )
}
