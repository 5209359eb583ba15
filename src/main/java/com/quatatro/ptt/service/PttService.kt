package com.quatatro.ptt.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.IBinder
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.quatatro.ptt.R
import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.data.runtime.BackgroundListeningLease
import com.quatatro.ptt.data.runtime.BackgroundListeningLeaseValidator
import com.quatatro.ptt.data.runtime.PttRuntimeSessionController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** True when [currentType] does not already hold every bit of [targetType]. */
fun shouldPromoteForegroundType(currentType: Int, targetType: Int): Boolean =
    (currentType and targetType) != targetType

/**
 * Foreground service that keeps a room receiving in the background. The LiveKit manager starts it
 * while it holds a room, telling it whether drive-mode listening is on; a wake push starts it for
 * the remembered listening lease. Not a Hilt service: its singletons come through
 * [PttLiveKitManagerResolver]. Every 15 s it gives the manager and the runtime session a
 * heartbeat. Until a room start is seen, it also restores the lease's room, and stops once the
 * lease stays invalid. A media button press and release become PTT press and release.
 */
class PttService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val startOwnership = PttServiceStartOwnership()
    private val recoverySupervisor = BackgroundListeningRecoverySupervisor({ leaseValidator() })
    private var foregroundType = 0
    private var leaseOwned: Boolean? = null
    private var heartbeatJob: Job? = null
    private var mediaSession: MediaSession? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSession(this, "PttService").apply {
            setCallback(MediaButtonPtt)
            setPlaybackState(
                PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY_PAUSE)
                    .setState(PlaybackState.STATE_PLAYING, 0L, 1f)
                    .build(),
            )
            isActive = true
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val wakeKeepAlive = intent?.getBooleanExtra(EXTRA_WAKE_KEEPALIVE, false) == true
        val driveMode = intent?.getBooleanExtra(EXTRA_DRIVE_MODE_LISTENING, false) == true
        // The type only grows: a later start never drops a type an earlier one needed. A promotion
        // the system refuses (microphone while in the background) keeps the type held so far.
        val target = foregroundTypeFor(wakeKeepAlive, driveMode)
        val type = if (shouldPromoteForegroundType(foregroundType, target)) foregroundType or target else foregroundType
        val promoted = runCatching { ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(driveMode), type) }
        if (promoted.isSuccess) foregroundType = type
        else ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(driveMode), foregroundType)

        val ownedByLease = startOwnership.recordStart(hasIntent = intent != null, wakeKeepAlive = wakeKeepAlive)
        if (heartbeatJob?.isActive != true || leaseOwned != ownedByLease) {
            leaseOwned = ownedByLease
            heartbeatJob?.cancel()
            heartbeatJob = scope.launch { heartbeatLoop(ownedByLease) }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }

    private suspend fun heartbeatLoop(ownedByLease: Boolean) {
        while (scope.isActive) {
            if (ownedByLease &&
                recoverySupervisor.tick(::restoreListening) == BackgroundListeningSupervisorResult.STOP
            ) {
                stopSelf()
                return
            }
            liveKitManager()?.onBackgroundServiceHeartbeat("service_heartbeat")
            runtimeSession()?.onBackgroundServiceHeartbeat("service_heartbeat")
            delay(HEARTBEAT_INTERVAL_MS)
        }
    }

    private fun restoreListening(lease: BackgroundListeningLease): Boolean {
        val manager = liveKitManager() ?: return false
        runtimeSession()?.restoreBackgroundLease(lease, "service_wake_keepalive") ?: return false
        manager.restoreRememberedRoomFromService(lease.groupId) { leaseValidator()?.isCurrent(lease) == true }
        return true
    }

    private fun liveKitManager() = PttLiveKitManagerResolver.resolve(this) as? PttLiveKitManager

    private fun runtimeSession() =
        PttLiveKitManagerResolver.resolveRuntimeSession(this) as? PttRuntimeSessionController

    private fun leaseValidator() =
        PttLiveKitManagerResolver.resolveBackgroundListeningLeaseValidator(this) as? BackgroundListeningLeaseValidator

    private fun notification(driveMode: Boolean): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager?.getNotificationChannel(CHANNEL_ID) == null) {
            manager?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "后台收听", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_freetalker)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(if (driveMode) "驾驶模式收听中" else "对讲收听中")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    /** Headset hook and play/pause: down presses PTT, up releases it. */
    private object MediaButtonPtt : MediaSession.Callback() {
        override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
            @Suppress("DEPRECATION")
            val event = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return false
            if (event.keyCode != KeyEvent.KEYCODE_HEADSETHOOK && event.keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                return false
            }
            when {
                event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 -> PttMediaSessionActions.emitPress()
                event.action == KeyEvent.ACTION_UP -> PttMediaSessionActions.emitRelease()
            }
            return true
        }
    }

    companion object {
        const val EXTRA_DRIVE_MODE_LISTENING = "com.quatatro.ptt.extra.DRIVE_MODE_LISTENING"
        const val EXTRA_WAKE_KEEPALIVE = "com.quatatro.ptt.extra.WAKE_KEEPALIVE"
        private const val CHANNEL_ID = "ptt_background_listening"
        private const val NOTIFICATION_ID = 1046
        private const val HEARTBEAT_INTERVAL_MS = 15_000L

        /**
         * A wake push starts the service from the background, where no microphone type may start,
         * so it only plays; a room start also holds the microphone, and drive-mode listening adds
         * playback.
         */
        internal fun foregroundTypeFor(wakeKeepAlive: Boolean, driveModeListening: Boolean): Int = when {
            wakeKeepAlive -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            driveModeListening ->
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            else -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
    }
}
