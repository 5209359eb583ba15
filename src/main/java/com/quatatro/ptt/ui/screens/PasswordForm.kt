/*
 * Builds the password-recovery dialog in Compose. PasswordRecoveryForm lays out an identifier
 * field, a code row with a send button, two PasswordField inputs, an optional message and a save
 * button inside the frame that PasswordFormPage provides. Every text value comes from the caller
 * and goes back through a callback, so the screen holds no input of its own. The only local state
 * is each password field's show/hide flag. While state.busy is true, the inputs, the buttons and
 * dismissal are all blocked.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quatatro.ptt.data.LoginIdentifier
import com.quatatro.ptt.vm.EmailLoginState

/**
 * A single-line password input whose text belongs to the caller: each edit goes to change, and the
 * field shows whatever value is passed back. The label checks confirm before newPassword, so
 * confirm = true with newPassword = true still gets the confirmation label.
 */
@Composable
fun PasswordField(
    value: String,
    change: (String) -> Unit,
    confirm: Boolean = false,
    enabled: Boolean = true,
    newPassword: Boolean = false
) {
    // Held with remember, so each PasswordField instance toggles on its own. The flag goes back to
    // hidden whenever the field leaves composition.
    var visible by remember { mutableStateOf(false) }
    // The controller can be null. In that case the Done action's safe call does nothing and the
    // keyboard stays open.
    val controller = LocalSoftwareKeyboardController.current
    val label = if (confirm) "确认密码" else if (newPassword) "新密码" else "密码"
    // Only confirm gets its own placeholder; the new-password field and the plain field both show
    // the minimum-length hint. Nothing in this field enforces that length.
    val placeholder = if (confirm) "再次输入密码" else "至少 6 位"
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The same label string becomes the field's contentDescription below, so screen readers
        // announce the visible label.
        Text(label, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        BasicTextField(
            value = value,
            onValueChange = change,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .border(1.dp, Color.White.copy(alpha = .25f), RoundedCornerShape(10.dp))
                .semantics { contentDescription = label },
            enabled = enabled,
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { controller?.hide() }),
            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
            cursorBrush = SolidColor(emailLoginOrange),
            decorationBox = { inner ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The weight lets the text area take all the width the toggle button does not
                    // need, so the button never gets squeezed.
                    Box(Modifier.weight(1f)) {
                        // The placeholder and inner() are stacked in the Box. The hint shows under
                        // the input only while the value is empty and disappears with the first
                        // character.
                        if (value.isEmpty()) Text(placeholder, color = Color.White.copy(alpha = .40f), fontSize = 17.sp)
                        inner()
                    }
                    // Disabled along with the field. Flipping visible only swaps the
                    // visualTransformation on the next recomposition; the text value does not
                    // change.
                    TextButton(
                        onClick = { visible = !visible },
                        modifier = Modifier.heightIn(min = 44.dp),
                        enabled = enabled
                    ) {
                        // The label shrinks from 17.sp to 14.sp when GeneralLanguage.isEnglish is
                        // true.
                        Text(
                            if (visible) "隐藏" else "显示",
                            color = emailLoginOrange,
                            fontSize = if (GeneralLanguage.isEnglish) 14.sp else 17.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        )
    }
}

/**
 * A full-screen dialog with a back row and a title. The caller's content follows below, inside the
 * same spaced Column.
 */
@Composable
fun PasswordFormPage(
    title: String,
    busy: Boolean,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // While busy, the dismiss request is ignored. Because dismissOnClickOutside is false, a back
    // press is the only thing that triggers it, and that press is also turned off while busy.
    Dialog(
        onDismissRequest = { if (!busy) onBack() },
        properties = DialogProperties(dismissOnBackPress = !busy, dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        AccountFormTheme {
            Column(
                Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Shares the busy rule with dialog dismissal, so there is no way out while a
                    // request is running.
                    TextButton(onClick = onBack, enabled = !busy) { Text("返回", color = emailLoginOrange) }
                    Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                }
                // The content runs in this ColumnScope, so each item it adds is spaced 14.dp from
                // the one before.
                content()
            }
        }
    }
}

/**
 * Stateless, like the fields it uses: identifier, code, both passwords, state and remaining all
 * come from the caller, and every user action is passed back through a callback.
 */
@Composable
fun PasswordRecoveryForm(
    identifier: String,
    code: String,
    password: String,
    confirmation: String,
    state: EmailLoginState,
    remaining: Long,
    onIdentifier: (String) -> Unit,
    onCode: (String) -> Unit,
    onPassword: (String) -> Unit,
    onConfirmation: (String) -> Unit,
    onSend: () -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit
) {
    PasswordFormPage("重设密码", state.busy, onBack) {
        // The Ascii keyboard only suggests characters to the user; onIdentifier still receives
        // whatever text is typed. This field sets no ImeAction.
        BasicTextField(
            value = identifier,
            onValueChange = onIdentifier,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .border(1.dp, Color.White.copy(alpha = .25f), RoundedCornerShape(10.dp))
                .semantics { contentDescription = "邮箱或登录名" },
            enabled = !state.busy,
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
            cursorBrush = SolidColor(emailLoginOrange),
            decorationBox = { inner ->
                Box(Modifier.padding(horizontal = 14.dp), contentAlignment = Alignment.CenterStart) {
                    if (identifier.isEmpty()) Text("邮箱或登录名", color = Color.White.copy(alpha = .40f), fontSize = 17.sp)
                    inner()
                }
            }
        )
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The Number keyboard is only a hint, so onCode can still receive non-digit text. The
            // weight leaves room for the send button.
            BasicTextField(
                value = code,
                onValueChange = onCode,
                modifier = Modifier.weight(1f).semantics { contentDescription = "邮箱验证码" },
                enabled = !state.busy,
                singleLine = true,
                textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                cursorBrush = SolidColor(emailLoginOrange),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        if (code.isEmpty()) Text("邮箱验证码", color = Color.White.copy(alpha = .40f), fontSize = 17.sp)
                        inner()
                    }
                }
            )
            // Enabled only when not busy, the identifier passes LoginIdentifier.valid and
            // remaining is exactly 0. For example, with remaining = 30 the button stays disabled
            // until the caller counts down to 0.
            TextButton(
                onClick = onSend,
                modifier = Modifier.heightIn(min = 44.dp),
                enabled = !state.busy && LoginIdentifier.valid(identifier) && remaining == 0L,
                contentPadding = PaddingValues(0.dp)
            ) {
                // With remaining = 30 the label reads as resend with "(30s)" appended; at 0 it
                // switches to the plain send label.
                Text(
                    if (remaining > 0) "重发(${remaining}s)" else "发送",
                    color = emailLoginOrange,
                    fontSize = if (GeneralLanguage.isEnglish) 14.sp else 17.sp
                )
            }
        }
        // Both password fields lock while busy. This form never compares password with
        // confirmation, and Save's enabled condition ignores both values.
        PasswordField(password, onPassword, newPassword = true, enabled = !state.busy)
        PasswordField(confirmation, onConfirmation, confirm = true, enabled = !state.busy)
        // The message is drawn only when it is non-null, between the password fields and the save
        // button, in the theme's bodySmall style.
        state.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // Save needs a challenge id and exactly six characters in the code field. The code itself
        // is not checked for digits here. A recovered password signs in at once, which the label
        // promises.
        Button(
            onClick = onSave,
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
            enabled = !state.busy && state.challengeId != null && code.length == 6
        ) { Text("保存并登录") }
    }
}
