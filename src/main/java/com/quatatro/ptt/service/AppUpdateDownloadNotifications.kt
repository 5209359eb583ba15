/*
 * Builds the notification for each download stage on one low-priority app_update_download channel.
 * The channel alerts only once, so repeated progress posts stay silent. Tapping any of these
 * notifications brings MainActivity forward. Only progress for an optional update adds a cancel
 * action, which sends the cancel command straight to the service.
 */
package com.quatatro.ptt.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.quatatro.ptt.MainActivity
import com.quatatro.ptt.data.dto.AppUpdateDto

internal object AppUpdateDownloadNotifications {
    fun preparing(context: Context): Notification =
        baseBuilder(context)
            .setContentTitle("正在准备下载更新")
            .setContentText("FreeTalker 将在后台继续下载")
            .setOngoing(true)
            .build()

    fun progress(context: Context, update: AppUpdateDto, progress: Float): Notification {
        // Clamped to 0..1 and then truncated. For example, 0.456 gives 45 and 1.3 gives 100.
        val percent = (progress.coerceIn(0f, 1f) * 100).toInt()
        val builder = baseBuilder(context)
            .setContentTitle("正在下载 ${update.latestVersionName}")
            .setContentText("已下载 $percent%")
            .setProgress(100, percent, false)
            .setOngoing(true)
        // Required updates get no cancel button, matching the handler, which ignores cancel for
        // required updates.
        if (!update.required) {
            builder.addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "取消下载",
                cancelPendingIntent(context, update.latestVersionCode),
            )
        }
        return builder.build()
    }

    /**
     * A max and current of zero with indeterminate set shows an animated bar, since verification
     * reports no fraction.
     */
    fun verifying(context: Context, update: AppUpdateDto): Notification =
        baseBuilder(context)
            .setContentTitle("正在校验 ${update.latestVersionName}")
            .setContentText("正在校验安装包…")
            .setOngoing(true)
            .setProgress(0, 0, true)
            .build()

    /**
     * The finished states can be swiped away and clear on tap, unlike the ongoing in-progress
     * ones.
     */
    fun complete(context: Context, update: AppUpdateDto): Notification =
        baseBuilder(context)
            .setContentTitle("更新已下载")
            .setContentText("返回 FreeTalker 安装 ${update.latestVersionName}")
            .setAutoCancel(true)
            .setOngoing(false)
            .build()

    fun failed(context: Context, update: AppUpdateDto): Notification =
        baseBuilder(context)
            .setContentTitle("更新下载失败")
            .setContentText("返回 FreeTalker 重试 ${update.latestVersionName}")
            .setAutoCancel(true)
            .setOngoing(false)
            .build()

    private fun baseBuilder(context: Context) =
        NotificationCompat.Builder(context, "app_update_download")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentPendingIntent(context))

    private fun contentPendingIntent(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a
                // new copy.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * The version code doubles as the request code, so each version gets a distinct PendingIntent.
     * FLAG_UPDATE_CURRENT refreshes its extras when the same version is posted again.
     */
    private fun cancelPendingIntent(context: Context, versionCode: Int): PendingIntent =
        PendingIntent.getService(
            context,
            versionCode,
            Intent(context, AppUpdateDownloadService::class.java).apply {
                action = AppUpdateDownloadContract.ACTION_CANCEL_UPDATE
                putExtra(AppUpdateDownloadContract.EXTRA_UPDATE_VERSION_CODE, versionCode)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
