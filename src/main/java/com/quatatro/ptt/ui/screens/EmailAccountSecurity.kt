/*
 * Compose screens for the email account's security settings. EmailAccountSecurity collects the
 * view model's state, keeps the open page and form inputs in remembered state, and passes them to
 * EmailAccountSecurityContent inside AccountFormTheme. Its effects react to flags in that state:
 * deletion, a saved password, and the retry countdown. AccountSecurityRow draws one label and
 * value row, and EmailDeletionReceipt shows a query button only when the model reports a receipt.
 */
package com.quatatro.ptt.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.quatatro.ptt.vm.EmailSecurityViewModel
import com.quatatro.ptt.vm.LoginNameViewModel
import kotlinx.coroutines.delay

@Composable
fun EmailAccountSecurity(
    onDeleted: () -> Unit,
    emailModel: EmailSecurityViewModel = hiltViewModel(),
    loginModel: LoginNameViewModel = hiltViewModel()
) {
    val state = emailModel.state.collectAsState()
    // A null page means no sub-page is open, and close() sets it back to null.
    val page = remember { mutableStateOf<String?>(null) }
    val password = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val confirmed = remember { mutableStateOf(false) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val keyboard = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    // Clears every input and resets the model, so the next page opens blank.
    fun close() {
        keyboard?.hide()
        page.value = null
        password.value = ""
        confirmation.value = ""
        code.value = ""
        confirmed.value = false
        emailModel.reset()
    }
    // The Unit key runs this only once while the screen stays in composition.
    LaunchedEffect(Unit) { emailModel.openPassword() }
    // Keyed on the flag, so onDeleted runs once when it turns true rather than on every
    // recomposition.
    LaunchedEffect(state.value.deleted) { if (state.value.deleted) onDeleted() }
    LaunchedEffect(state.value.passwordSaved) {
        if (state.value.passwordSaved) {
            // Falls back to fixed text when the model gives no message.
            Toast.makeText(context, state.value.message ?: "密码已设置", Toast.LENGTH_SHORT).show()
            close()
        }
    }
    // Ticks once a second until the retry time has passed.
    LaunchedEffect(state.value.retryAt) {
        // retryAt is reread on each pass; if it has already passed, the loop is skipped and now is
        // set once below.
        while (System.currentTimeMillis() < state.value.retryAt) {
            now.longValue = System.currentTimeMillis()
            delay(1000)
        }
        now.longValue = System.currentTimeMillis()
    }
    // Rounds up to whole seconds. With 1500 ms left, (1500+999)/1000 gives 2. With 2000 ms past,
    // the result is -1, which is clamped to 0.
    val seconds = ((state.value.retryAt - now.longValue + 999) / 1000).coerceAtLeast(0L)
    AccountFormTheme { EmailAccountSecurityContent(emailModel, state, page, keyboard, confirmation = confirmation, code = code, password = password, confirmed = confirmed, loginNameVm = loginModel, seconds = seconds) }
}

@Composable
internal fun AccountSecurityRow(title: String, value: String, enabled: Boolean = false, onClick: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp)
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp),
        Arrangement.SpaceBetween,
        Alignment.CenterVertically
    ) {
        Text(title)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (onClick != null) { Spacer(Modifier.width(8.dp)); Text("›", color = MaterialTheme.colorScheme.primary, fontSize = 22.sp) }
        }
    }
}

@Composable
fun EmailDeletionReceipt(model: EmailSecurityViewModel = hiltViewModel()) {
    val state by model.state.collectAsState()
    // Renders nothing when there is no receipt.
    if (!model.hasReceipt()) return
    // Disabled while busy, so a query cannot be sent twice.
    TextButton(onClick = { model.query() }, enabled = !state.busy) { Text(EMAIL_SECURITY_QUERY_RECEIPT_BUTTON) }
    state.message?.let { Text(it) }
}
