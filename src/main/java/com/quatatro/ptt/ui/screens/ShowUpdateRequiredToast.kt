/*
 * Suspending helper that shows an info toast asking the user to update first.
 */
package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.ui.components.ToastType

internal suspend fun showUpdateRequiredToast(scope: RoomScreenScope) {
    scope.toast.show("需要更新后继续使用", ToastType.Info)
}
