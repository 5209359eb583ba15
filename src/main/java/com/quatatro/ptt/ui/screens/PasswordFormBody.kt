/*
 * Renders the body of an account-security form inside a Column and switches on `selected` between
 * a login-name editor, a password-setting form and an account-deletion form. Field values live in
 * MutableState holders passed in by the caller, and the submit button reads them back when it
 * fires. Codes are requested through `vm.send`, and that request is disabled while `seconds` is
 * nonzero. The form submits to `vm.submit` for deletion and to `vm.savePassword` otherwise, and
 * `st.busy` disables the inputs in both of these branches.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.quatatro.ptt.vm.EmailSecurityState
import com.quatatro.ptt.vm.EmailSecurityViewModel
import com.quatatro.ptt.vm.LoginNameViewModel

@Suppress("LongParameterList", "LongMethod")
@Composable
internal fun ColumnScope.PasswordFormBody(
    selected: String?,
    page: MutableState<String?>,
    vm: EmailSecurityViewModel,
    st: EmailSecurityState,
    nameVm: LoginNameViewModel,
    seconds: Long,
    keyboard: SoftwareKeyboardController?,
    pw: MutableState<String>,
    confirm: MutableState<String>,
    code: MutableState<String>,
    confirmed: MutableState<Boolean>
) {
    if (selected == "name") {
        // The callback is remembered per `vm`, so `LoginNameEditor` gets a stable lambda. It
        // clears `page` before `vm.openPassword` runs, so no page selection is left when the
        // password view opens.
        val openPassword: () -> Unit = remember(vm) {
            {
                page.value = null
                vm.openPassword()
            }
        }
        LoginNameEditor(openPassword, nameVm)
    } else {
        val deleting = selected == "delete"
        if (deleting) {
            Text("注销将清理本人数据且无法恢复。群主须先转让或解散频道。")
        }
        if (!deleting) {
            // `remember` without keys keeps one setter lambda across recompositions, and that
            // lambda captures the holder from the first composition.
            PasswordField(pw.value, remember { { v: String -> pw.value = v } }, false, !st.busy, st.passwordAvailable)
            PasswordField(confirm.value, remember { { v: String -> confirm.value = v } }, true, !st.busy)
        }
        // Deletion always needs an emailed code, while password setting needs one only when the
        // state requires verification. The action string tells `send` which flow the code is for.
        if (deleting || st.requiresVerification) {
            OutlinedButton(
                onClick = remember(vm, deleting) { { vm.send(if (deleting) "delete_account" else "set_password") } },
                enabled = !st.busy && seconds == 0L
            ) { EmailAccountSecurityButtonLabel(seconds) }
            // An input such as "12a34567" is stored as "123456".
            OutlinedTextField(
                value = code.value,
                // Keep digits only, at most six of them
                onValueChange = remember { { value: String -> code.value = value.filter { it in '0'..'9' }.take(6) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !st.busy,
                label = { Text(EMAIL_SECURITY_CODE_LABEL) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
        }
        if (deleting) {
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(
                    checked = confirmed.value,
                    onCheckedChange = { confirmed.value = it },
                    enabled = !st.busy
                )
                Text("我确认注销账号及清理本人数据")
            }
        }
        st.message?.let { Text(it) }
        // Because && binds tighter than ||, a password save is gated only by `busy` here. Deletion
        // also needs the checkbox ticked, exactly six code digits and a `challengeId`, which
        // exists only after a code was sent.
        val canSubmit = !st.busy && (
            !deleting ||
                confirmed.value &&
                code.value.length == 6 &&
                st.challengeId != null
            )
        Button(
            onClick = remember(keyboard, deleting, vm) {
                {
                    // The keyboard is hidden before the request starts, so the result message is
                    // not covered.
                    keyboard?.hide()
                    if (deleting) {
                        vm.submit("delete_account", code.value, "", confirmed.value)
                    } else {
                        vm.savePassword(pw.value, confirm.value, code.value)
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp),
            enabled = canSubmit
        ) { EmailSecurityButtonLabel(deleting, st) }
        // The receipt query shows only in deletion mode, once the view model reports a receipt.
        if (deleting && vm.hasReceipt()) {
            TextButton(
                onClick = remember(vm) { { vm.query() } },
                enabled = !st.busy
            ) { Text(EMAIL_SECURITY_QUERY_RECEIPT_BUTTON) }
        }
    }
}
