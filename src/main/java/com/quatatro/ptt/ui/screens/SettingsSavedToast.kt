package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.ui.components.ToastController
import com.quatatro.ptt.ui.components.ToastType
import com.quatatro.ptt.vm.GroupDetailViewModel

/**
 * Surface a settings-saved notice from the VM as a [ToastController] success
 * entry, then consume the saved state in the VM.
 *
 * Suspends only inside [ToastController.show].
 */
internal suspend fun showSettingsSaved(
    toast: ToastController,
    msg: String,
    vm: GroupDetailViewModel,
) {
    toast.show(msg, ToastType.Success)
    // Runs only after show returns, so if show throws, the saved state stays unconsumed in the VM.
    vm.consumeSettingsSaved()
}
