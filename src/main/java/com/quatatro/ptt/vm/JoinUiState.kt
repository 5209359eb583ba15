package com.quatatro.ptt.vm

import com.quatatro.ptt.data.dto.GroupDto

/**
 * UI state for the join-channel flow: the selected mode, its input, the
 * search results and the last error.
 */
data class JoinUiState(
    val tab: JoinTab = JoinTab.ByCode,
    val query: String = "",
    val phase: JoinPhase = JoinPhase.Idle,
    val searchResults: List<GroupDto> = emptyList(),
    val lastError: String? = null,
    /** Id of the group joined last, if any. */
    val lastJoinedGroupId: String? = null,
) {
    /**
     * True only on the SearchPublic tab, so leaving that tab hides search even while phase stays
     * Searching.
     */
    val isSearchActive: Boolean
        get() = tab == JoinTab.SearchPublic && phase == JoinPhase.Searching

    val isJoinInProgress: Boolean
        get() = phase == JoinPhase.InProgress

    /**
     * Direct submit is only possible by code: a six-digit code (e.g. "482917")
     * while no join is in progress. Search and QR never submit via this path.
     */
    val canSubmit: Boolean
        get() = when (tab) {
            JoinTab.SearchPublic -> false
            // Char.isDigit also accepts non-ASCII Unicode digits; "48291" (five chars) and
            // "48291a" both fail.
            JoinTab.ByCode -> query.length == 6 && query.all { it.isDigit() } && !isJoinInProgress
            JoinTab.ByQr -> false
        }
}
