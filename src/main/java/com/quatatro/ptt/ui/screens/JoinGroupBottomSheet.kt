/*
 * Renders the bottom sheet for joining a channel: a heading, a bordered panel holding three
 * join-mode tabs and their content, and a full-width back button. The composable keeps no state of
 * its own. The selected tab is read from JoinUiState, and every user action leaves through a
 * callback, so the caller must update the state before a tab change shows. Both closing the sheet
 * and pressing the back button report through onDismiss.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quatatro.ptt.data.dto.GroupDto
import com.quatatro.ptt.ui.components.Button
import com.quatatro.ptt.ui.components.ButtonSize
import com.quatatro.ptt.ui.components.ButtonVariant
import com.quatatro.ptt.ui.components.Sheet
import com.quatatro.ptt.ui.components.TabItem
import com.quatatro.ptt.ui.components.Tabs
import com.quatatro.ptt.ui.theme.AppSpacing
import com.quatatro.ptt.vm.JoinTab
import com.quatatro.ptt.vm.JoinUiState

/**
 * Each key must equal a JoinTab constant name exactly, because selection runs JoinTab.valueOf on
 * it, which throws IllegalArgumentException for any unmatched name.
 */
private val joinTabs = listOf(
    TabItem("ByCode", "频道码"),
    TabItem("SearchPublic", "公开频道"),
    TabItem("ByQr", "扫码"),
)

/**
 * Stateless entry point: visible drives the Sheet, and scanEnabled defaults to true and is only
 * forwarded to JoinGroupTabs.
 */
@Composable
fun JoinGroupBottomSheet(
    visible: Boolean,
    state: JoinUiState,
    scanEnabled: Boolean = true,
    onDismiss: () -> Unit,
    onSelectTab: (JoinTab) -> Unit,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onJoinCode: () -> Unit,
    onJoinPublic: (GroupDto) -> Unit,
    onScanRequest: () -> Unit,
) {
    Sheet(visible = visible, onDismiss = onDismiss) {
        // Children are separated by a fixed 14dp gap, and the test tag lets UI tests locate the
        // sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF0B0B0B))
                .padding(24.dp)
                .testTag("b093-join-channel-sheet"),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SheetTitle(
                title = "加入频道",
                subtitle = "有频道码时直接输入；也可以搜索公开频道或扫码加入。",
            )
            // Tab ids are JoinTab names, mapped back to the enum on selection
            JoinModePanel {
                // The highlight follows state.tab rather than the tap itself, so a tap changes the
                // highlighted tab only after onSelectTab leads to new state.
                Tabs(
                    items = joinTabs,
                    selectedKey = state.tab.name,
                    onSelect = { id -> onSelectTab(JoinTab.valueOf(id)) },
                )
                Spacer(Modifier.height(AppSpacing.space2))
                // Receives the whole state and the remaining action callbacks unchanged.
                JoinGroupTabs(
                    state = state,
                    scanEnabled = scanEnabled,
                    onQueryChange = onQueryChange,
                    onSearch = onSearch,
                    onJoinCode = onJoinCode,
                    onJoinPublic = onJoinPublic,
                    onScanRequest = onScanRequest,
                )
            }
            // Uses the same onDismiss as the Sheet, so the button and the sheet's own dismissal
            // close it the same way.
            Button(
                text = "返回对讲",
                onClick = onDismiss,
                variant = ButtonVariant.Secondary,
                size = ButtonSize.Md,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun SheetTitle(
    title: String,
    subtitle: String,
) {
    // Stacks a large bold title over a smaller muted subtitle with a 5dp gap.
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(
            text = title,
            color = Color(0xFFFFF8ED),
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = subtitle,
            color = Color(0xFFAAA197),
            fontSize = 12.sp,
        )
    }
}

@Composable
private fun JoinModePanel(
    content: @Composable () -> Unit,
) {
    // One shape is shared by the background and the border so their rounded corners line up; alpha
    // 0x0F (15 of 255) gives a faint fill, and 0x22 (34 of 255) a slightly stronger outline.
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x0FFFFFFF), shape)
            .border(1.dp, Color(0x22FFFFFF), shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // The content runs inside this Column, so the tabs, spacer and tab body stack vertically
        // from the top.
        content()
    }
}
