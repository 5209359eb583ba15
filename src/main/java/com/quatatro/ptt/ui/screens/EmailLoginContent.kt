/*
 * Builds the email sign-in screen from state holders owned by the caller: a backdrop with a header
 * and login form, a password recovery form on top, and a login-name setup dialog after success.
 * Each callback writes user input into the shared MutableState objects or forwards an action to
 * the view model. The view model's state value then decides which extra UI appears. Changing the
 * email, the mode or the recovery flow resets the dependent fields and calls vm.edited().
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.quatatro.ptt.vm.EmailLoginState
import com.quatatro.ptt.vm.EmailLoginViewModel

@Composable
internal fun EmailLoginContent(
    remaining: Long,
    vm: EmailLoginViewModel,
    keyboard: SoftwareKeyboardController?,
    passwordMode: MutableState<Boolean>,
    hasPendingInvite: Boolean,
    email: MutableState<String>,
    code: MutableState<String>,
    state: State<EmailLoginState>,
    password: MutableState<String>,
    agreed: MutableState<Boolean>,
    recovery: MutableState<Boolean>,
    confirmation: MutableState<String>,
    onLoginSuccess: () -> Unit
) {
    EmailLoginBackdrop(
        passwordMode.value,
        { EmailLoginHeader(inviteGate = hasPendingInvite) }
    ) {
        EmailLoginForm(
            passwordMode = passwordMode.value,
            email = email.value,
            code = code.value,
            loginState = state.value,
            password = password.value,
            agreed = agreed.value,
            cooldownSeconds = remaining,
            onEmailChange = remember(vm) { fun(value: String) {
                // The email is capped at 254 characters, and any change wipes the entered code.
                email.value = value.take(254)
                code.value = ""
                vm.edited()
            } },
            onCodeChange = remember { fun(value: String) { code.value = value.filter { it in '0'..'9' }.take(6) } },
            onPasswordChange = remember { fun(value: String) { password.value = value } },
            onAgreedChange = remember { fun(value: Boolean) {
                // Toggling the agreement also dismisses any error the view model is showing.
                agreed.value = value
                vm.dismissError()
            } },
            onRetry = remember(vm) { fun() { vm.retry(email.value) } },
            onSendCode = remember(vm) { fun() {
                // Password mode calls request with both flags false. The recovery form's send
                // passes true as the third argument instead.
                if (passwordMode.value) vm.request(email.value, false, false)
                else vm.requestCode(email.value)
            } },
            onPasswordModeChange = remember(vm) { fun(value: Boolean) {
                passwordMode.value = value
                // Only switching into password mode leaves recovery and clears the secrets and
                // code. Switching back out keeps them.
                if (value) {
                    recovery.value = false
                    password.value = ""
                    confirmation.value = ""
                    code.value = ""
                }
                vm.edited()
            } },
            onVerify = remember(vm) { fun() {
                vm.verify(email.value, code.value)
            } },
            onPasswordLogin = remember(vm) { fun() {
                vm.password(email.value, password.value)
            } },
            onPasswordRecoveryRequest = remember(vm) { fun() {
                // Entering recovery starts from empty password, confirmation and code fields, but
                // keeps the email as the identifier.
                recovery.value = true
                password.value = ""
                confirmation.value = ""
                code.value = ""
                vm.edited()
            } },
            confirmation = confirmation.value
        )
    }
    // The recovery form stays only while the flag is set and login has not succeeded. Once state
    // reports success it disappears, even though recovery.value may still be true.
    if (recovery.value && !state.value.success) {
        PasswordRecoveryForm(
            identifier = email.value,
            code = code.value,
            password = password.value,
            confirmation = confirmation.value,
            state = state.value,
            remaining = remaining,
            onIdentifier = remember(vm) { fun(value: String) {
                email.value = value.take(254)
                code.value = ""
                vm.edited()
            } },
            // Only ASCII digits are accepted, at most six of them.
            onCode = remember { fun(value: String) { code.value = value.filter { it in '0'..'9' }.take(6) } },
            onPassword = remember { fun(value: String) { password.value = value } },
            onConfirmation = remember { fun(value: String) { confirmation.value = value } },
            onSend = remember(vm) { fun() { vm.request(email.value, false, true) } },
            onSave = remember(keyboard, vm) { fun() {
                // The keyboard is hidden before recovery is submitted. With a null controller that
                // step is skipped.
                keyboard?.hide()
                vm.recover(email.value, code.value, password.value, confirmation.value)
            } },
            onBack = remember(vm) { fun() {
                // Leaving recovery clears the same fields as entering it, so nothing typed there
                // carries over.
                recovery.value = false
                password.value = ""
                confirmation.value = ""
                code.value = ""
                vm.edited()
            } }
        )
    }
    // The dialog needs success, needsLoginName and a non-null setup. If setup is null, nothing is
    // shown.
    if (state.value.success && state.value.needsLoginName) {
        state.value.setup?.let { setup ->
            LoginSetupDialog(
                outcome = setup,
                onContinue = onLoginSuccess,
                onSessionExpired = remember(vm) { fun() {
                    // On session expiry the code and password are cleared but the email is kept,
                    // then login restarts.
                    code.value = ""
                    password.value = ""
                    vm.restartLogin()
                } }
            )
        }
    }
}
