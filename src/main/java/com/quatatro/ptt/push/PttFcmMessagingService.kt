/*
 * Handles the FCM callbacks for the app. A refreshed token goes to FcmTokenManager for
 * registration, along with the app version and device model. Each data message is sorted by its
 * "type" value through PushMessageRouter. Join-related types become a tappable system notification
 * that reopens MainActivity with the type and group id as extras. WAKE_KEEPALIVE starts PttService
 * in the foreground, but only while the listening lease store holds a desired lease.
 */
package com.quatatro.ptt.push

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.quatatro.ptt.MainActivity
import com.quatatro.ptt.R
import com.quatatro.ptt.data.DeviceRepository
import com.quatatro.ptt.data.runtime.BackgroundListeningLeaseStore
import com.quatatro.ptt.service.PttService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class PttFcmMessagingService : Hilt_PttFcmMessagingService() {

    companion object {
        private const val TAG = "PttFcmMessagingService"
        private const val NOTIFICATION_CHANNEL_ID = "freetalker_team_events"
        private const val EXTRA_PUSH_TYPE = "push_type"
        private const val EXTRA_GROUP_ID = "push_group_id"
    }

    @Inject lateinit var deviceRepo: DeviceRepository
    @Inject lateinit var fcmTokenManager: FcmTokenManager
    @Inject lateinit var listeningLeaseStore: BackgroundListeningLeaseStore

    /**
     * FcmTokenManager.onNewToken blocks this callback thread until the register call returns. Its
     * result is discarded here, and register failures are logged inside the manager and come back
     * as null.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "FCM token refreshed; scheduling authenticated device registration")
        // If the version lookup fails, appVersion is null and registration still goes ahead.
        val appVersion = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        // 透传 deviceModel（android.os.Build.MODEL），onNewToken register 也带
        fcmTokenManager.onNewToken(token, appVersion, android.os.Build.MODEL)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val type = message.data["type"]
        // decide uppercases the type, so "join_request" yields Notify("JOIN_REQUEST"). A missing
        // or unknown type yields Ignore.
        when (val decision = PushMessageRouter.decide(type)) {
            is PushMessageRouter.Decision.Ignore -> Unit
            is PushMessageRouter.Decision.Notify -> showJoinNotification(message, decision.type)
            PushMessageRouter.Decision.WakeKeepAlive -> startPttServiceForWake()
        }
    }

    private fun showJoinNotification(message: RemoteMessage, type: String) {
        ensureNotificationChannel()

        val context = this
        val openAppIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_PUSH_TYPE, type)
            // A blank or missing groupId is left out of the extras, so MainActivity only ever sees
            // a non-blank group id.
            message.data["groupId"]?.takeIf { it.isNotBlank() }?.let {
                putExtra(EXTRA_GROUP_ID, it)
            }
        }
        // The request code is the hash of type plus groupId, for example the hash of
        // "JOIN_REQUESTg1". Each type/group pair gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras when the same pair repeats.
        val pendingOpenAppIntent = PendingIntent.getActivity(
            context,
            (type + (message.data["groupId"].orEmpty())).hashCode(),
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Title and body are taken from the notification payload first, then from data
        // "title"/"body", then from the per-type defaults.
        val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_freetalker)
            .setContentTitle(message.notification?.title ?: message.data["title"] ?: defaultTitle(type))
            .setContentText(message.notification?.body ?: message.data["body"] ?: defaultBody(type))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingOpenAppIntent)
            .build()

        // On Android 13+ without POST_NOTIFICATIONS, the built notification is dropped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // The notification id uses the same hash as the request code, so a repeat push for the
        // same type and group replaces the shown notification instead of adding another.
        NotificationManagerCompat.from(context)
            .notify((type + (message.data["groupId"].orEmpty())).hashCode(), notification)
    }

    private fun startPttServiceForWake() {
        // A wake push that arrives with no desired lease is treated as stale and does not start
        // the service.
        if (!shouldStartPttServiceForWake()) {
            Log.i(TAG, "[FCM] ignored stale wake keepalive without desired listening lease")
            return
        }
        try {
            val intent = Intent(this, PttService::class.java).apply {
                putExtra("com.quatatro.ptt.extra.WAKE_KEEPALIVE", true)
            }
            // Any exception from starting the foreground service is caught and logged, so a
            // refused start does not crash the FCM callback.
            ContextCompat.startForegroundService(this, intent)
            Log.i(TAG, "[FCM] wake keepalive: started PttService")
        } catch (e: Exception) {
            Log.e(TAG, "[FCM] wake keepalive start failed: ${e.message}", e)
        }
    }

    internal fun shouldStartPttServiceForWake(): Boolean =
        listeningLeaseStore.peekDesired() != null

    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        // The channel is created on first use only. On later calls, getNotificationChannel finds
        // it and nothing changes.
        val manager = getSystemService(NotificationManager::class.java)!!
        var channel = manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID)
        if (channel == null) {
            channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "团队通知",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "频道申请和成员状态通知"
            }
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * The else branch covers any type outside the four join types.
     */
    private fun defaultTitle(type: String): String = when (type) {
        "JOIN_REQUEST" -> "新的频道加入申请"
        "JOIN_APPROVED" -> "频道申请已通过"
        "JOIN_REJECTED" -> "频道申请未通过"
        "JOIN_EXPIRED" -> "频道申请已过期"
        else -> "FreeTalker"
    }

    private fun defaultBody(type: String): String = when (type) {
        "JOIN_REQUEST" -> "打开 FreeTalker 查看并处理"
        "JOIN_APPROVED" -> "可进入该频道"
        "JOIN_REJECTED" -> "可打开 FreeTalker 查看其他频道"
        "JOIN_EXPIRED" -> "该申请已超过处理时限"
        else -> "打开 FreeTalker 查看"
    }
}
