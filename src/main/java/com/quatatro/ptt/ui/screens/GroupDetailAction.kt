/*
 * Wraps a group's id into a no-argument click callback.
 */
package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.data.dto.GroupDto

internal fun groupDetailAction(
    onGroupDetailClick: (String) -> Unit,
    g: GroupDto,
): () -> Unit = { onGroupDetailClick(g.id) }
