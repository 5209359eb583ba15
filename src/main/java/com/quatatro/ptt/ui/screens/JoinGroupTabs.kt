/*
 * Renders the join-group card and switches its body on JoinUiState.tab between three tabs: public
 * keyword search, joining by channel code, and QR scanning. The search and code tabs both read
 * state.query and write through onQueryChange, so text typed in one tab shows in the other. Each
 * tab ends in JoinPrimaryButton, whose enabled flag is derived from the state. The callbacks only
 * report what the user did, and these composables keep no state of their own.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.quatatro.ptt.data.dto.GroupDto
import com.quatatro.ptt.ui.components.Button
import com.quatatro.ptt.ui.components.ButtonSize
import com.quatatro.ptt.ui.components.ButtonVariant
import com.quatatro.ptt.ui.components.ListItem
import com.quatatro.ptt.ui.components.TextField
import com.quatatro.ptt.ui.theme.AppSpacing
import com.quatatro.ptt.vm.JoinTab
import com.quatatro.ptt.vm.JoinUiState

/**
 * Wraps the content of the currently selected join tab ([JoinUiState.tab])
 * in a translucent rounded card.
 */
@Composable
fun JoinGroupTabs(
    state: JoinUiState,
    scanEnabled: Boolean = true,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onJoinCode: () -> Unit,
    onJoinPublic: (GroupDto) -> Unit,
    onScanRequest: () -> Unit,
) = JoinContentCard {
    // A new JoinTab value needs a branch here, or its tab renders nothing inside the card.
    when (state.tab) {
        JoinTab.SearchPublic -> SearchPublicTab(state, onQueryChange, onSearch, onJoinPublic)
        JoinTab.ByCode -> ByCodeTab(state, onQueryChange, onJoinCode)
        JoinTab.ByQr -> ByQrTab(state, scanEnabled, onScanRequest)
    }
}

// Inner scaffolding

/**
 * Card scaffolding for the join group content: translucent white background,
 * 1dp translucent white border, 10dp corners, inner padding of space4.
 */
@Composable
private fun JoinContentCard(
    content: @Composable () -> Unit,
) {
    // The fill and the border use the same 10dp shape, so the outline follows the rounded fill.
    // Padding is applied last, so only the content is inset while the card still spans the full
    // width.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x0FFFFFFF), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(10.dp))
            .padding(AppSpacing.space4)
    ) {
        content()
    }
}

// Tab content composables

@Composable
internal fun SearchPublicTab(
    state: JoinUiState,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onJoinPublic: (GroupDto) -> Unit,
) {
    TextField(
        value = state.query,
        onValueChange = onQueryChange,
        label = "频道关键词",
        placeholder = "输入关键词",
    )
    Spacer(Modifier.height(AppSpacing.space2))
    // Search is enabled only when the query has a non-whitespace character and no join is running;
    // a query of "  " leaves it disabled.
    JoinPrimaryButton("搜索", state.query.isNotBlank() && !state.isJoinInProgress, onSearch)
    Spacer(Modifier.height(AppSpacing.space3))
    // The branch order sets priority: the spinner hides results, and results hide any stale
    // lastError.
    when {
        state.isSearchActive -> CircularProgressIndicator()
        state.searchResults.isNotEmpty() -> LazyColumn(
            modifier = Modifier.heightIn(max = AppSpacing.space2 * 30)
        ) {
            // Keying rows by id keeps each row tied to its group when results change, so ids must
            // be unique within searchResults.
            items(state.searchResults, key = { it.id }) { g ->
                ListItem(
                    title = g.name,
                    subtitle = "公开频道",
                    onClick = { onJoinPublic(g) },
                )
                HorizontalDivider()
            }
        }
        state.lastError != null -> Text(state.lastError, color = Color(0xFFF04438))
        else -> Text("输入关键词后点「搜索」", color = Color(0xFFAAA197))
    }
}

@Composable
internal fun ByCodeTab(
    state: JoinUiState,
    onQueryChange: (String) -> Unit,
    onJoinCode: () -> Unit,
) {
    // The field is marked as an error whenever lastError is non-null, and that message doubles as
    // its supporting text.
    TextField(
        value = state.query,
        onValueChange = onQueryChange,
        label = "6 位频道码",
        placeholder = "请输入频道码",
        isError = state.lastError != null,
        supportingText = state.lastError,
    )
    Spacer(Modifier.height(AppSpacing.space2))
    // The label switches to the in-progress text while joining, and whether it is enabled is left
    // to state.canSubmit.
    JoinPrimaryButton(if (state.isJoinInProgress) "加入中…" else "加入", state.canSubmit, onJoinCode)
}

/**
 * By-QR tab.
 *
 * When [scanEnabled] is `false`, the scan button is disabled and the body
 * copy points the user to the channel home page or to entering the code.
 */
@Composable
internal fun ByQrTab(
    state: JoinUiState,
    scanEnabled: Boolean = true,
    onScanRequest: () -> Unit,
) {
    // When scanning is off, the hint sends the user to the channel home page or to entering the
    // code.
    val hint = if (scanEnabled) {
        "扫描频道邀请二维码，自动解析频道码并加入"
    } else {
        "扫码加入请从频道主页面打开；当前对讲中可先输入频道码加入。"
    }
    Text(hint, color = Color(0xFFAAA197))
    Spacer(Modifier.height(AppSpacing.space3))
    // Like search, scanning is blocked while a join is in progress, and it is also blocked when
    // scanEnabled is false.
    JoinPrimaryButton("扫一扫", scanEnabled && !state.isJoinInProgress, onScanRequest)
}

// Internal helpers (no public surface)

/** Primary, medium-sized button used by every tab in the card. */
@Composable
private fun JoinPrimaryButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) = Button(
    onClick = onClick,
    variant = ButtonVariant.Primary,
    size = ButtonSize.Md,
    enabled = enabled,
    text = text,
)
