/*
 * Shows msg as an error toast, then clears the view model's leave error once show returns, in that
 * order.
 */
package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.ui.components.ToastController
import com.quatatro.ptt.ui.components.ToastType
import com.quatatro.ptt.vm.GroupListViewModel

private suspend fun showErrorToastAndConsume(
    toast: ToastController,
    msg: String,
    vm: GroupListViewModel,
) {
    toast.show(message = msg, type = ToastType.Error)
    vm.consumeLeaveError()
}
