/*
 * Renders one group as a channel row, combining its presence counts and channel number, and offers
 * a manage callback only when the section allows it.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.quatatro.ptt.data.GroupPresence
import com.quatatro.ptt.data.dto.GroupDto
import com.quatatro.ptt.vm.GroupListUiState

@Composable
private fun LazyItemScope.ChannelItem(
    index: Int,
    items: List<GroupDto>,
    state: GroupListUiState,
    onPttClick: (String) -> Unit,
    section: ChannelSection,
    onGroupDetailClick: (String) -> Unit,
    presenceMap: State<Map<String, GroupPresence>>,
) {
    val g = items[index]
    // The map may lack this id, which passes null presence to the counts helper.
    val presenceCounts = ChannelListResolvedPresenceCounts(group = g, nativePresence = presenceMap.value[g.id])
    // Only valid while state is Success; any other state makes this cast throw.
    val channelNumber = channelNumberOf((state as GroupListUiState.Success).groups, g)
    ChannelRow(
        group = g,
        channelNumber = channelNumber,
        onlineCount = presenceCounts.online,
        totalCount = presenceCounts.total,
        onPttClick = onPttClick,
        showManageAction = section.showManageAction,
        onManageClick = if (section.showManageAction) {
            // Keyed on callback and group, so recompositions reuse one lambda until either
            // changes.
            remember(onGroupDetailClick, g) { groupDetailAction(onGroupDetailClick, g) }
        } else {
            null
        },
    )
}
