/*
 * Lays out the channel list screen as a header above a full-size area that switches on the list UI
 * state. Loading shows a centred spinner, Error shows the state's message in red, and Success
 * shows either an empty-channels prompt or a lazy list of sectioned channels. The caller owns the
 * create and join sheet flags. The header and the empty prompt only set them to true, so closing
 * the sheets is left to whoever shows them. Each channel row receives the Success state, its
 * section and the live presence map.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quatatro.ptt.data.GroupPresence
import com.quatatro.ptt.ui.theme.AppSpacing
import com.quatatro.ptt.vm.GroupListUiState

@Composable
internal fun GroupListScreenContent(
    padding: PaddingValues,
    onOpenAccount: () -> Unit,
    showCreate: MutableState<Boolean>,
    showJoinSheet: MutableState<Boolean>,
    currentUserId: State<String>,
    presenceMap: State<Map<String, GroupPresence>>,
    onPttClick: (String) -> Unit,
    onGroupDetailClick: (String) -> Unit,
    uiState: State<GroupListUiState>,
) {
    // Scaffold padding is applied first, then the dark background, then the inner 16/18 dp
    // padding. The background therefore fills the area inside the scaffold insets, while the
    // content sits further in.
    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .background(Color(0xFF070707))
            .padding(horizontal = 16.dp, vertical = 18.dp)
            .testTag("b093-channel-list-shell"),
    ) {
        ChannelListHeader(
            onOpenAccount = onOpenAccount,
            onCreateClick = { showCreate.value = true },
            onScanClick = { showJoinSheet.value = true },
        )

        Box(modifier = Modifier.fillMaxSize()) {
            // Reading uiState.value here subscribes this composable to state changes, so a switch
            // from Loading to Success recomposes the box.
            when (val state = uiState.value) {
                is GroupListUiState.Loading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = Color(0xFFFF9D24),
                    )
                }

                is GroupListUiState.Error -> {
                    Text(
                        text = state.message,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(AppSpacing.space4),
                        color = Color(0xFFF04438),
                    )
                }

                is GroupListUiState.Success -> {
                    // An empty Success list offers the same create and scan actions as the header.
                    if (state.groups.isEmpty()) {
                        EmptyChannels(
                            modifier = Modifier.align(Alignment.Center),
                            onCreateClick = { showCreate.value = true },
                            onScanClick = { showJoinSheet.value = true },
                        )
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Sections depend on the current user id as well as the groups, so
                            // both values are read here.
                            BuildChannelSections(state.groups, currentUserId.value).forEach { section ->
                                item { ChannelSectionHeader(section = section) }
                                // Group ids serve as item keys, so ids must be unique across all
                                // sections or the lazy list throws on duplicate keys.
                                items(
                                    items = section.groups,
                                    key = { it.id },
                                ) { group ->
                                    GroupChannelItem(
                                        group = group,
                                        uiState = state,
                                        onPttClick = onPttClick,
                                        section = section,
                                        onDetailClick = onGroupDetailClick,
                                        presenceMap = presenceMap,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
