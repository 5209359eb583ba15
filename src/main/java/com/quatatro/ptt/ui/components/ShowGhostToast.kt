/*
 * Shows the Ghost button's fixed message through the given ToastController.
 */
package com.quatatro.ptt.ui.components

internal suspend fun showGhostToast(toast: ToastController) {
    toast.show("[INFO]Ghost 点了")
}
