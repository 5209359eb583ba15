/*
 * Steps of confirming a scanned QR result; each state except Idle and Error keeps the parsed
 * result.
 */
package com.quatatro.ptt.vm

import com.quatatro.ptt.util.QrParseResult

sealed interface ScanConfirmState {
    data object Idle : ScanConfirmState
    data class Loading(val parsed: QrParseResult) : ScanConfirmState
    data class Ready(val parsed: QrParseResult, val preview: GroupPreviewVm) : ScanConfirmState
    /**
     * Joining carries the same parsed result and preview as Ready.
     */
    data class Joining(val parsed: QrParseResult, val preview: GroupPreviewVm) : ScanConfirmState
    data class Error(val message: String) : ScanConfirmState
}
