/*
 * Shows the Secondary button's fixed message through the given ToastController.
 */
package com.quatatro.ptt.ui.components

internal suspend fun showSecondaryToast(toast: ToastController) {
    toast.show("[INFO]Secondary 点了")
}
