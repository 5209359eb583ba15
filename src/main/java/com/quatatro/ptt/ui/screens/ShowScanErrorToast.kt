/*
 * Shows the message of the current scan-confirm state as an error toast.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.runtime.State

import com.quatatro.ptt.ui.components.ToastController
import com.quatatro.ptt.ui.components.ToastType
import com.quatatro.ptt.vm.ScanConfirmState

private suspend fun showScanErrorToast(
    toast: ToastController,
    scanConfirmState: State<ScanConfirmState>,
) {
    // The state must currently be Error; any other value makes this cast throw ClassCastException.
    val msg = (scanConfirmState.value as ScanConfirmState.Error).message
    toast.show(message = msg, type = ToastType.Error)
}
