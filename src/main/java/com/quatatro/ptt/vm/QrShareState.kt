/*
 * States of loading one group invite: Loading first, then Ready with the invite, or Error.
 */
package com.quatatro.ptt.vm

import com.quatatro.ptt.data.dto.InviteDto

sealed interface QrShareState {
    data object Loading : QrShareState
    data class Ready(val invite: InviteDto) : QrShareState
    data class Error(val message: String) : QrShareState
}
