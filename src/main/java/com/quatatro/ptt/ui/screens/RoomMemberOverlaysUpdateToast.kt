/*
 * Suspends while showing an info toast saying an update is required to continue.
 */
package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.ui.components.ToastType

internal suspend fun showMemberUpdateRequiredToast(scope: RoomScreenScope) {
    scope.toast.show("需要更新后继续使用", ToastType.Info)
}
