/*
 * Builds the account-security list (email, login name, password and account deletion) and, while
 * page holds a key, a form page drawn after the list. The page value is the only switch between
 * list and form: "name", "password" and "delete" are the keys set here, and any non-null key opens
 * PasswordFormPage. The password, confirmation, code and confirmed states come from the caller and
 * are shared with the form body, so leaving the form through onBack clears them all.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.quatatro.ptt.vm.EmailSecurityState
import com.quatatro.ptt.vm.EmailSecurityViewModel
import com.quatatro.ptt.vm.LoginNameViewModel

/** 账号安全内容：邮箱、登录名、密码与注销入口，以及对应的表单页。 */
@Composable
internal fun EmailAccountSecurityContent(
    vm: EmailSecurityViewModel,
    state: State<EmailSecurityState>,
    page: MutableState<String?>,
    keyboard: SoftwareKeyboardController?,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    code: MutableState<String>,
    confirmed: MutableState<Boolean>,
    loginNameVm: LoginNameViewModel,
    seconds: Long,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("账号安全", style = MaterialTheme.typography.titleMedium)
        AccountSecurityRow("邮箱", state.value.emailMasked ?: "加载中")
        // The login-name row can be tapped only when the view model is not busy and the profile
        // has loaded, which keeps the name form from opening on missing data.
        AccountSecurityRow(
            "登录名",
            state.value.loginName ?: "未设置",
            !state.value.busy && state.value.profileLoaded,
        ) { page.value = "name" }
        AccountSecurityRow(
            "密码",
            if (state.value.passwordAvailable) "已设置" else "未设置",
            !state.value.busy && state.value.passwordFlowAvailable,
        ) {
            // The page is set before vm.openPassword() runs, so the form shows at once while the
            // password flow starts.
            page.value = "password"
            vm.openPassword()
        }
        // The message and the retry button appear only on the list, so neither shows under an open
        // form.
        if (page.value == null) {
            state.value.message?.let { Text(it) }
            // Retry shows while either the profile or the password flow is missing, and it reuses
            // vm.openPassword() without setting a page.
            if (!state.value.profileLoaded || !state.value.passwordFlowAvailable) {
                TextButton(
                    onClick = { vm.openPassword() },
                    enabled = !state.value.busy,
                ) { Text("重试加载") }
            }
        }
        // Deletion opens the "delete" page and calls vm.reset() first.
        TextButton(
            enabled = !state.value.busy,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            onClick = { page.value = "delete"; vm.reset() },
        ) { Text("注销账号", color = MaterialTheme.colorScheme.error) }
    }
    // Any key other than "name" or "delete" gets a password title, "修改密码" if a password is set,
    // otherwise "设置密码".
    page.value?.let { action ->
        PasswordFormPage(
            title = when (action) {
                "name" -> "登录名"
                "delete" -> "注销账号"
                else -> if (state.value.passwordAvailable) "修改密码" else "设置密码"
            },
            busy = state.value.busy,
            onBack = {
                keyboard?.hide(); vm.reset(); page.value = null
                password.value = ""; confirmation.value = ""; code.value = ""; confirmed.value = false
            },
        ) {
            // The body gets page itself, so it can switch or close the form on its own.
            PasswordFormBody(
                selected = action, page = page, vm = vm, st = state.value, nameVm = loginNameVm, seconds = seconds,
                keyboard = keyboard, pw = password, confirm = confirmation, code = code, confirmed = confirmed,
            )
        }
    }
}
