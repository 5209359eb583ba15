/*
 * Tells the user once per exit record that a system cleanup ended the app, offering the app
 * settings screen. The public overload gathers the event from SystemCleanupExitInspector and the
 * store from preferences; the internal one does the checks.
 */
package com.quatatro.ptt.support

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object SystemCleanupExitPrompt {
    const val MESSAGE =
        "ColorOS 手机管家的一键系统优化结束了 FreeTalker，后台守听因此中断。" +
            "省电白名单不能阻止这类清理，请同时检查允许后台活动、最近任务锁定和手机管家清理白名单。"

    fun maybePrompt(activity: Activity): Boolean =
        maybePrompt(activity, SystemCleanupExitInspector.inspect(activity), SystemCleanupExitStore.from(activity))

    internal fun maybePrompt(
        activity: Activity,
        event: SystemCleanupExitEvent?,
        store: SystemCleanupExitStore
    ): Boolean {
        // A consumed event returns false, so each exit record shows the dialog at most once.
        if (event == null || store.isConsumed(event)) return false
        return runCatching {
            AlertDialog.Builder(activity)
                .setTitle("上次运行被系统清理")
                .setMessage(MESSAGE)
                .setPositiveButton("打开应用设置") { _, _ -> openAppSettings(activity) }
                .setNegativeButton("稍后", null)
                .show()
            // Marked only after show() returns; if building or showing throws, the event stays
            // unconsumed and false is returned.
            store.markConsumed(event)
            true
        }.getOrDefault(false)
    }

    private fun openAppSettings(activity: Activity) {
        // A failure to open the settings screen is ignored.
        runCatching {
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${activity.packageName}")
                }
            )
        }
    }
}
