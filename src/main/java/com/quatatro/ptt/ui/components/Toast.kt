/*
 * Supplies a snackbar message host to a composable tree through a composition local. ToastProvider
 * creates one SnackbarHostState, builds a ToastController around it and exposes that controller
 * via LocalToast to everything inside content. Each snackbar on that host is styled from its text
 * alone: error messages get the error container colours and a small label above the text, and all
 * others use the surface variant colours.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Reading LocalToast outside a ToastProvider throws on first access, because the default factory
 * calls error instead of supplying a fallback controller.
 */
val LocalToast = compositionLocalOf<ToastController> {
    error("LocalToast not provided. Wrap your composable tree with ToastProvider.")
}

@Composable
fun ToastProvider(content: @Composable () -> Unit) {
    // remember keeps the same host state and controller across recompositions, so messages sent
    // through the controller keep reaching the host drawn below.
    val snackbarHostState = remember { SnackbarHostState() }
    val controller = remember { ToastController(snackbarHostState) }

    CompositionLocalProvider(LocalToast provides controller) {
        content()
        // A message counts as an error only if it starts with one of three fixed prefixes or
        // equals one exact string; for example, text that holds a prefix somewhere in the middle
        // is styled as a normal notice.
        SnackbarHost(
            hostState = snackbarHostState,
            snackbar = { data ->
                val message = data.visuals.message
                val isError = message.startsWith("连接失败") ||
                    message.startsWith("错误:") ||
                    message.startsWith("执行失败:") ||
                    message == "发送失败"

                val containerColor = if (isError) {
                    MaterialTheme.colorScheme.errorContainer
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                }
                val contentColor = if (isError) {
                    MaterialTheme.colorScheme.onErrorContainer
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }

                Snackbar(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    shape = MaterialTheme.shapes.medium,
                    containerColor = containerColor,
                    contentColor = contentColor,
                ) {
                    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        if (isError) {
                            // The label uses the content colour at 70% alpha, so it reads as
                            // secondary to the message text beneath it.
                            Text(
                                text = "错误",
                                style = MaterialTheme.typography.labelSmall,
                                color = contentColor.copy(alpha = 0.7f),
                            )
                        }
                        Text(text = message)
                    }
                }
            },
        )
    }
}
