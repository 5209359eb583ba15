/*
 * Shows a fixed informational toast message for a tab switch.
 */
package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.ui.components.ToastController
import com.quatatro.ptt.ui.components.ToastType

private suspend fun showTabSwitchToast(
    toast: ToastController,
) {
    toast.show(message = "已切到手输频道码 Tab", type = ToastType.Info)
}
