package com.quatatro.ptt.ui.components

/**
 * Suspending; callers must launch it in a coroutine, as ComponentsDemoRows does.
 */
internal suspend fun showPrimaryToast(toast: ToastController) {
    toast.show("[SUCCESS]Primary 点了")
}
