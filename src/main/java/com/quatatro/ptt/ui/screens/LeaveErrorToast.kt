package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.ui.components.ToastController
import com.quatatro.ptt.ui.components.ToastType
import com.quatatro.ptt.vm.GroupDetailViewModel

/**
 * Surface a leave-group error from the VM as a [ToastController] error
 * entry, then consume the error in the VM.
 *
 * Suspends only inside [ToastController.show].
 */
internal suspend fun showLeaveError(
    toast: ToastController,
    msg: String,
    vm: GroupDetailViewModel,
) {
    toast.show(msg, ToastType.Error)
    // Runs only after show returns, so if show throws, the error stays unconsumed in the VM.
    vm.consumeLeaveError()
}
