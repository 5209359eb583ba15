package com.quatatro.ptt.vm

import com.quatatro.ptt.data.dto.DirectCallDto

private suspend fun DirectCallViewModel.activateAcceptedCall(call: DirectCallDto) {
    // Hands the call straight to activateOrEndOnFailure without any checks first.
    activateOrEndOnFailure(call)
}
