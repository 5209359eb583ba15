/*
 * Compose UI for viewing and saving an optional login name, backed by LoginNameViewModel. The
 * screen asks the model to load once, collects its state, and prefills the local text field from
 * the stored name. Pressing save hands the typed text to the model. When the model's state reports
 * saved, the screen calls onContinue. The busy flag disables input while work is pending.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.quatatro.ptt.data.LoginIdentifier
import com.quatatro.ptt.ui.theme.AppTheme
import com.quatatro.ptt.vm.LoginNameViewModel

@Composable
fun LoginNameEditor(
    onContinue: (() -> Unit)? = null,
    model: LoginNameViewModel = hiltViewModel(),
) {
    val state by model.state.collectAsState()
    // The typed text is kept with remember, not rememberSaveable, so it survives recomposition but
    // is lost if the activity is recreated.
    var name by remember { mutableStateOf("") }

    LaunchedEffect(Unit) { model.load() }
    // Prefill the field with the stored login name unless the user already typed something.
    LaunchedEffect(state.current) {
        if (name.isEmpty()) name = state.current.orEmpty()
    }
    // Keyed on state.saved, so this reruns each time the flag flips. onContinue is called only on
    // the change to true, and nothing happens when onContinue is null.
    LaunchedEffect(state.saved) {
        if (state.saved) onContinue?.invoke()
    }

    AccountFormTheme {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("登录名（可选）", style = MaterialTheme.typography.titleMedium)
            Text(
                "设置后，可使用登录名或邮箱登录。验证码发送至注册邮箱。",
                style = MaterialTheme.typography.bodySmall,
            )
            // The current-name line is shown only when the model has a stored name.
            state.current?.let {
                Text("当前登录名：$it")
            }
            // Input is cut to 64 characters, so pasting 70 keeps the first 64.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(64) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
                label = { Text("登录名") },
                supportingText = {
                    Text("最多 64 个字符")
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Ascii,
                ),
                singleLine = true,
            )
            // Whether an empty or partial name may be saved depends solely on
            // LoginIdentifier.validName.
            Button(
                onClick = { model.save(name) },
                enabled = !state.busy && LoginIdentifier.validName(name),
            ) {
                Text(if (state.busy) "保存中…" else "保存")
            }
            state.message?.let { Text(it) }
            // Lets the user finish without saving, but only when a caller supplied onContinue.
            if (onContinue != null) {
                TextButton(
                    onClick = onContinue,
                    enabled = !state.busy,
                ) { Text("完成") }
            }
        }
    }
}

/**
 * Sets LocalContentColor to the scheme's onBackground so text without an explicit colour follows
 * it.
 */
@Composable
fun AccountFormTheme(content: @Composable () -> Unit) {
    AppTheme(true) {
        CompositionLocalProvider(
            LocalContentColor provides MaterialTheme.colorScheme.onBackground,
            content,
        )
    }
}
