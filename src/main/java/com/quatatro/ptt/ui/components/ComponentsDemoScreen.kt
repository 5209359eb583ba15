/*
 * Builds a scrollable catalogue screen that shows the app's UI components in ten titled sections
 * under a top bar whose back icon calls onBack. The screen owns the shared pieces: a coroutine
 * scope from rememberCoroutineScope, the toast host read from LocalToast, and the state for the
 * text field, sheet and dialog demos. Each section is drawn by the private Section helper, which
 * puts a title above its content. Demos that show toasts get the scope and toast host passed down,
 * so their messages run in a scope that is cancelled when this screen leaves composition.
 */
package com.quatatro.ptt.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.quatatro.ptt.ui.theme.AppFontSize
import com.quatatro.ptt.ui.theme.AppSpacing
import kotlinx.coroutines.launch

/**
 * The opt-in covers TopAppBar, which Material 3 marks experimental; without it the call does not
 * compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComponentsDemoScreen(onBack: () -> Unit) {
    // Click handlers are plain lambdas, so toast calls are started as coroutines in this scope;
    // leaving composition cancels any of them still running.
    val scope = rememberCoroutineScope()
    val toast = LocalToast.current

    // Demo state is hoisted here and handed to each demo as a value plus setter (the dialog demo
    // takes the state itself). plain remember keeps it across recomposition but not across a
    // configuration change.
    var sampleText by remember { mutableStateOf("") }
    var sheetOpen by remember { mutableStateOf(false) }
    // Kept as a MutableState rather than delegated with by, so ComponentsDemoDialog receives the
    // state object itself and not a read of its current value.
    val dialogOpen = remember { mutableStateOf(false) }

    // The Scaffold's inner padding is applied before verticalScroll, so the scrolling area starts
    // below the top bar. The space6 padding added after verticalScroll sits inside the scrolled
    // content and moves with it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("QuataTro Components") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("←") }
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(AppSpacing.space6),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.space6),
        ) {

            // ─── 1. Button — 3 variant × 3 size ──────────────────────────
            Section("1. Button — 3 variant × 3 size") {
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.space3)) {
                    // The toast is launched in scope rather than called inline, because onClick
                    // runs outside any coroutine.
                    Button(onClick = { scope.launch { toast.show("[SUCCESS]Primary 点了") } }) {
                        Text("Primary")
                    }
                }
            }

            // ─── 2. Card — padding × elevation ──────────────────────────
            Section("2. Card — padding × elevation") {
                CardDemo()
            }

            // ─── 3. Sheet ───────────────────────────────────────────────
            Section("3. Sheet — bottom drawer") {
                // SheetDemo gets the current flag and a setter that writes back into sheetOpen, so
                // opening and closing go through this screen's state.
                SheetDemo(sheetOpen) { sheetOpen = it }
            }

            // ─── 4. TextField ──────────────────────────────────────────
            Section("4. TextField — label / error") {
                TextFieldDemo(sampleText) { sampleText = it }
            }

            // ─── 5. Badge ──────────────────────────────────────────────
            Section("5. Badge — online / offline / error / info") {
                BadgeDemo()
            }

            // ─── 6. Avatar ─────────────────────────────────────────────
            Section("6. Avatar — sm / md / lg, fallback / image") {
                AvatarDemo()
            }

            // ─── 7. IconButton ──────────────────────────────────────────
            Section("7. IconButton — ImageVector + contentDescription") {
                IconButtonRow(scope, toast)
            }

            // ─── 8. ListItem ────────────────────────────────────────────
            Section("8. ListItem — title / subtitle / leading / trailing") {
                ListDemo(scope, toast)
            }

            // ─── 9. Dialog ──────────────────────────────────────────────
            Section("9. Dialog — confirm modal") {
                ComponentsDemoDialog(scope, toast, dialogOpen)
            }

            // ─── 10. Toast ──────────────────────────────────────────────
            Section("10. Toast — success / error / info") {
                ComponentsDemoButtonRow(scope, toast)
            }

            // ─── Footer ──────────────────────────────────────────────────
            Text(
                text = "v1.4 #1 PR4 · Android 组件库 10 个 · 0 inline Color/dp/sp",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppFontSize.sm,
            )
        }
    }
}

/**
 * Stacks the title above the content with space3 between them. Because content runs inside this
 * Column, several top-level elements it emits are also stacked vertically with the same gap.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.space3)) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppFontSize.md,
        )
        content()
    }
}
