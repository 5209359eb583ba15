/*
 * Posts the launch notice text through the given toast controller as an Info toast, from a
 * suspending context.
 */
package com.quatatro.ptt.ui.screens

import com.quatatro.ptt.ui.components.ToastController
import com.quatatro.ptt.ui.components.ToastType

internal suspend fun showLaunchNotice(controller: ToastController, launchNotice: String) {
    controller.show(
        message = launchNotice,
        type = ToastType.Info,
    )
}
