/*
 * Shows a prompt after an email login that offers to set a password, then switches to a full-page
 * password form backed by LoginSetupViewModel. The composable binds the view model to the current
 * outcome, collects its state, and keeps the typed password, confirmation and code locally.
 * Sending a code, saving and skipping are delegated to the view model. When its state reports
 * completion, the fields are cleared and continuing is handed to continueIfOwned. An expired
 * session replaces the form with a single button that calls onSessionExpired.
 */
package com.quatatro.ptt.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.compose.runtime.Composable
import com.quatatro.ptt.data.EmailLoginOutcome
import com.quatatro.ptt.vm.LoginSetupViewModel
import kotlinx.coroutines.delay

@Composable
fun LoginSetupDialog(
    outcome: EmailLoginOutcome,
    onContinue: () -> Unit,
    onSessionExpired: () -> Unit,
    vm: LoginSetupViewModel = hiltViewModel()
) {
    val s by vm.state.collectAsState()
    // Keyed on outcome, so a new outcome starts again at the prompt with empty fields.
    var editing by remember(outcome) { mutableStateOf(false) }
    var pw by remember(outcome) { mutableStateOf("") }
    var cf by remember(outcome) { mutableStateOf("") }
    var code by remember(outcome) { mutableStateOf("") }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val keyboard = LocalSoftwareKeyboardController.current
    val context = LocalContext.current

    LaunchedEffect(outcome) {
        vm.bind(outcome)
    }
    // Cancels pending view-model work when the dialog leaves composition or when vm or outcome
    // changes.
    DisposableEffect(vm, outcome) {
        onDispose { vm.cancel() }
    }

    // Runs when complete changes. It wipes the typed secrets and hides the keyboard, shows the
    // toast only when a password was actually saved, and lets continueIfOwned decide whether
    // onContinue runs for this outcome.
    LaunchedEffect(s.complete, outcome) {
        if (s.complete) {
            pw = ""; cf = ""; code = ""
            keyboard?.hide()
            if (s.passwordSaved) Toast.makeText(context, "密码已设置", Toast.LENGTH_SHORT).show()
            vm.continueIfOwned(outcome, onContinue)
        }
    }

    // Ticks the resend countdown once per second until the retry time has passed
    LaunchedEffect(s.retryAt) {
        // The effect restarts whenever retryAt changes, so each new code request starts a fresh
        // countdown.
        while (System.currentTimeMillis() < s.retryAt) {
            now = System.currentTimeMillis()
            delay(1000)
        }
        // A final update after the wait ensures remaining drops to 0 and the send button becomes
        // enabled again.
        now = System.currentTimeMillis()
    }
    // Rounds the wait up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2. A past retryAt,
    // such as -200 ms, gives 0 after coercion.
    val remaining = ((s.retryAt - now + 999) / 1000).coerceAtLeast(0L)

    AccountFormTheme {
        // The prompt is shown only while not editing; an expired session skips it and goes
        // straight to the form page.
        if (!editing && !s.sessionExpired) {
            AlertDialog(
                onDismissRequest = { if (!s.busy) vm.skip() },
                confirmButton = { TextButton(onClick = { editing = true }, enabled = !s.busy) { Text("设置密码") } },
                dismissButton = { TextButton(onClick = vm::skip, enabled = !s.busy) { Text("稍后") } },
                title = {},
                text = {}
            )
        } else {
            PasswordFormPage(
                title = "设置密码",
                busy = s.busy,
                onBack = {
                    if (s.sessionExpired) onSessionExpired() else {
                        // Going back cancels pending work and clears all fields before returning
                        // to the prompt.
                        vm.cancel(); pw = ""; cf = ""; code = ""; editing = false
                    }
                },
                content = {
                    if (s.sessionExpired) {
                        Button(onClick = onSessionExpired) {}
                    } else {
                        PasswordField(pw, { pw = it }, enabled = !s.busy)
                        PasswordField(cf, { cf = it }, true, !s.busy)
                        if (s.requiresVerification) {
                            // Sending is allowed only when idle and the countdown has reached 0.
                            OutlinedButton(
                                onClick = { vm.sendCode(pw) },
                                enabled = !s.busy && remaining == 0L
                            ) { Text(if (remaining > 0) "$remaining 秒后重发" else "获取验证码") }
                            // Keeps digits only and at most six of them: typing "12a3456789"
                            // leaves "123456".
                            OutlinedTextField(
                                value = code,
                                onValueChange = { code = it.filter { c -> c in '0'..'9' }.take(6) },
                                label = { Text("邮箱验证码") },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !s.busy,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true
                            )
                        }
                        s.message?.let { Text(it) }
                        // Hides the keyboard first and passes all three values to savePassword.
                        Button(
                            onClick = { keyboard?.hide(); vm.savePassword(pw, cf, code) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                            enabled = !s.busy
                        ) {
                            Text(if (s.busy) "保存中…" else "保存", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            )
        }
    }
}
