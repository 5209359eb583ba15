package com.quatatro.ptt.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Renders a Material 3 ModalBottomSheet whenever [visible] is true.
 *
 * Collapses the Compose `ModalBottomSheet + rememberModalBottomSheetState`
 * boilerplate — the composable is invoked only while visible so the internal
 * state is recreated fresh on every open.
 *
 * @param skipPartiallyExpanded Sheets with simple content (a menu, a confirm
 *   dialog) should jump straight to fully-expanded.
 * @param allowHidden Hidden state is the normal "swipe down to dismiss"
 *   behavior. Only block it when a caller must force the user to answer
 *   the sheet first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Sheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    skipPartiallyExpanded: Boolean = true,
    allowHidden: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Returning early drops the sheet state from composition.
    if (!visible) return
    // Vetoes only the move to Hidden when allowHidden is false, so swipe-down is refused while
    // other state changes still pass. Keyed on allowHidden so the sheet state sees a fresh lambda
    // when that flag flips.
    val confirmValueChange = remember(allowHidden) {
        { value: SheetValue -> allowHidden || value != SheetValue.Hidden }
    }
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = skipPartiallyExpanded,
        confirmValueChange = confirmValueChange,
    )
    // Colors are fixed here rather than read from the theme, so callers cannot change them.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = sheetState,
        containerColor = Color(0xFF0B0B0B),
        contentColor = Color(0xFFFFF8ED),
    ) { content() }
}
