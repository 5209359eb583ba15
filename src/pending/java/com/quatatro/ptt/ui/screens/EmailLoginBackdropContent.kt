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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.quatatro.ptt.data.LoginIdentifier
import com.quatatro.ptt.vm.EmailLoginState
import com.quatatro.ptt.vm.EmailLoginViewModel

/**
 * Renders the email login form from state held by the caller. Every input and button is disabled
 * while loginState is busy, so nothing can be edited while a request is running.
 */
@Composable
internal fun ColumnScope.EmailLoginBackdropContent(
    vm: EmailLoginViewModel,
    remaining: Long,
    passwordMode: MutableState<Boolean>,
    email: MutableState<String>,
    code: MutableState<String>,
    loginState: State<EmailLoginState>,
    password: MutableState<String>,
    agreed: MutableState<Boolean>,
    recovery: MutableState<Boolean>,
    confirmation: MutableState<String>,
) {
    LoginFitText(
        text = if (passwordMode.value) "密码登录" else "登录 / 注册",
        maxFontSize = 22f,
        bold = true
    )
    LoginFixedField(
        value = email.value,
        onValueChange = remember(vm) {
            { value: String ->
                email.value = value.take(254)
                // A code belongs to the address it was requested for, so any change to the
                // identifier discards a code already typed.
                code.value = ""
                vm.edited()
            }
        },
        label = "邮箱或登录名",
        enabled = !loginState.value.busy,
    )
    if (passwordMode.value) LoginFixedField(
        value = password.value,
        onValueChange = remember { { value: String -> password.value = value.take(256) } },
        label = "密码",
        enabled = !loginState.value.busy,
        password = true
    )
    else {
        EmailLoginConsent(
            checked = agreed.value,
            enabled = !loginState.value.busy,
            onCheckedChange = remember { { value: Boolean -> agreed.value = value } }
        )
        EmailLoginCodeRow(
            code = code.value,
            onCodeChange = remember {
                { value: String ->
                    // Digits only, at most six of them
                    code.value = value.filter { it in '0'..'9' }.take(6)
                }
            },
            codeEnabled = !loginState.value.busy,
            loginEnabled = !loginState.value.busy && agreed.value && LoginIdentifier.valid(email.value) && remaining == 0L,
            remaining = remaining,
            onRequestCode = remember(vm) { { vm.request(email.value, agreed.value) } }
        )
    }
    // A view-model message replaces the hint. Password mode shows an empty hint. The polite live
    // region makes screen readers announce each new message.
    LoginFitText(
        text = loginState.value.message ?: if (passwordMode.value) "" else "首次验证即注册，支持登录名",
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        color = if (loginState.value.message != null) emailLoginOrange else Color(0xFFC9C5BE)
    )
    Button(
        onClick = remember(vm) {
            {
                // Both secrets are always passed; passwordMode tells the view model which one
                // applies.
                vm.login(
                    email.value,
                    code.value,
                    password.value,
                    passwordMode.value,
                    agreed.value
                )
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        // Password mode needs a password; code mode needs consent, a full code and a pending challenge
        enabled = !loginState.value.busy &&
                LoginIdentifier.valid(email.value) &&
                (if (passwordMode.value) password.value.isNotEmpty()
                else agreed.value && code.value.length == 6 && loginState.value.challengeId != null),
        shape = RoundedCornerShape(15.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = emailLoginOrange,
            contentColor = Color(0xFF120800),
            disabledContainerColor = emailLoginOrange.copy(alpha = 0.35f),
            disabledContentColor = Color.White.copy(alpha = 0.65f)
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        EmailLoginButtonLabel(loginState)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
    ) {
        TextButton(
            onClick = remember(vm) {
                {
                    // Switching modes clears both secrets, so a value typed in one mode is never
                    // sent in the other.
                    passwordMode.value = !passwordMode.value
                    password.value = ""
                    code.value = ""
                    vm.edited()
                }
            },
            modifier = Modifier.weight(1.0f).height(44.dp),
            enabled = !loginState.value.busy,
            contentPadding = PaddingValues(0.dp)
        ) {
            EmailLoginRowButtonLabel(passwordMode)
        }
        if (passwordMode.value) TextButton(
            onClick = remember(vm) {
                {
                    // Opening recovery clears every secret field, so the recovery flow starts
                    // empty.
                    recovery.value = true
                    password.value = ""
                    confirmation.value = ""
                    code.value = ""
                    vm.edited()
                }
            },
            modifier = Modifier.weight(1.0f).height(44.dp),
            enabled = !loginState.value.busy,
            contentPadding = PaddingValues(0.dp)
        ) {
            EmailLoginSecondaryLabel()
        }
    }
}

@Composable
private fun EmailLoginButtonLabel(
    loginState: State<EmailLoginState>,
) {
    // The spinner and the "登录中…" label appear only while busy.
    if (loginState.value.busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp,
            strokeCap = StrokeCap.Round
        )
        Spacer(Modifier.width(10.dp))
    }
    LoginFitText(
        text = if (loginState.value.busy) "登录中…" else "登录"
    )
}

@Composable
private fun EmailLoginRowButtonLabel(
    passwordMode: MutableState<Boolean>,
) {
    LoginFitText(
        text = if (passwordMode.value) "验证码登录" else "密码登录",
        color = emailLoginOrange
    )
}

@Composable
private fun EmailLoginSecondaryLabel() {
    LoginFitText(
        text = "忘记密码",
        color = emailLoginOrange
    )
}
