/*
 * Posts a [SUCCESS] toast through the given ToastController from suspending code.
 */
package com.quatatro.ptt.ui.components

private suspend fun showLeftToast(toast: ToastController) {
    toast.show("[SUCCESS]已退出")
}
