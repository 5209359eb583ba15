/*
 * Runs an app-update download as a foreground service and mirrors the downloader's state in one
 * notification. onCreate enters the foreground at once, then wires the gates and the command
 * handler, which receives each intent from onStartCommand and calls back into startDownload or the
 * stop gate. startDownload runs at most one download job at a time; when the download gate does
 * not accept an update, nothing starts. When a job ends, its finally block either starts the next
 * pending update or settles the notification and stops the service using the latest recorded start
 * id.
 */
package com.quatatro.ptt.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.quatatro.ptt.data.dto.AppUpdateDto
import com.quatatro.ptt.data.update.AppUpdateDownloadPhase
import com.quatatro.ptt.data.update.AppUpdateDownloadState
import com.quatatro.ptt.data.update.AppUpdateDownloader
import com.squareup.moshi.Moshi
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@AndroidEntryPoint
class AppUpdateDownloadService : Hilt_AppUpdateDownloadService() {
    @Inject
    lateinit var downloader: AppUpdateDownloader

    @Inject
    lateinit var moshi: Moshi

    /**
     * Main.immediate keeps every read and write of downloadJob on the main thread, as the
     * lifecycle callbacks are, and SupervisorJob stops one failed child from cancelling the whole
     * scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val startTracker = AppUpdateServiceStartTracker()
    private lateinit var stopGate: AppUpdateServiceStopGate
    private lateinit var downloadGate: AppUpdateServiceDownloadGate
    private lateinit var commandHandler: AppUpdateDownloadCommandHandler
    private var downloadJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        // Foreground is entered before any command is handled, so the service is already promoted
        // when the handler runs.
        promoteToForeground(AppUpdateDownloadNotifications.preparing(this))
        // The lambda reads downloadJob each time it is called, so stopIfIdle sees the job's
        // current state rather than its state at construction.
        stopGate = AppUpdateServiceStopGate(
            isDownloadActive = { downloadJob?.isActive == true },
            stop = ::stopSelf
        )
        downloadGate = AppUpdateServiceDownloadGate(stop = ::stopSelf)
        commandHandler = AppUpdateDownloadCommandHandler(
            downloader = downloader,
            adapter = moshi.adapter(AppUpdateDto::class.java),
            startDownload = ::startDownload,
            stop = stopGate::stopIfIdle
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startTracker.record(startId)
        commandHandler.handle(intent, startId)
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed, so an interrupted download is not resumed here.
        return START_NOT_STICKY
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // The download gate is cleared before the handler reacts to the timeout.
        downloadGate.clearForTimeout()
        commandHandler.timeout(startId)
    }

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startDownload(update: AppUpdateDto, startId: Int) {
        // isDownloadActive is passed as a snapshot taken at call time; a null result means this
        // call starts nothing.
        val acceptedUpdate = downloadGate.acceptOrQueue(
            update = update,
            isDownloadActive = downloadJob?.isActive == true,
            startId = startId
        ) ?: return
        downloadJob = serviceScope.launch {
            val observer = launch {
                downloader.state.collectLatest { state ->
                    val targetVersionCode = state.updateVersionCodeOrNull()
                    val acceptedVersionCode = acceptedUpdate.latestVersionCode
                    if (targetVersionCode == null || targetVersionCode != acceptedVersionCode) {
                        return@collectLatest
                    }
                    notifyState(acceptedUpdate, state)
                }
            }
            try {
                downloader.download(acceptedUpdate, 68)
            } finally {
                // The finally block also runs on failure or cancellation. Cancelling the observer
                // first keeps it from overwriting the final notification.
                observer.cancel()
                // downloadJob is cleared before takePending, so the recursive startDownload sees
                // no active job.
                downloadJob = null
                val nextUpdate = downloadGate.takePending()
                if (nextUpdate != null) {
                    // The service stays in the foreground and continues under the newest start id.
                    startDownload(nextUpdate, startTracker.latest())
                } else {
                    finishForeground(acceptedUpdate, downloader.state.value)
                    // stopSelf with the latest id stops the service only if no newer start command
                    // has arrived.
                    stopSelf(startTracker.latest())
                }
            }
        }
    }

    private fun notifyState(update: AppUpdateDto, state: AppUpdateDownloadState) {
        val notification = when (state) {
            AppUpdateDownloadState.Idle -> AppUpdateDownloadNotifications.preparing(this)
            is AppUpdateDownloadState.Downloading -> when (state.phase) {
                AppUpdateDownloadPhase.TRANSFERRING ->
                    AppUpdateDownloadNotifications.progress(this, update, state.progress)
                AppUpdateDownloadPhase.VERIFYING ->
                    AppUpdateDownloadNotifications.verifying(this, update)
            }
            is AppUpdateDownloadState.ReadyToInstall ->
                AppUpdateDownloadNotifications.complete(this, update)
            is AppUpdateDownloadState.Error ->
                AppUpdateDownloadNotifications.failed(this, update)
        }
        notificationManager().notify(NOTIFICATION_ID, notification)
    }

    private fun finishForeground(update: AppUpdateDto, state: AppUpdateDownloadState) {
        // Finished or failed states keep their notification after leaving the foreground (DETACH);
        // any other state removes it.
        when (state) {
            is AppUpdateDownloadState.ReadyToInstall -> {
                notificationManager().notify(
                    NOTIFICATION_ID,
                    AppUpdateDownloadNotifications.complete(this, update)
                )
                stopForeground(STOP_FOREGROUND_DETACH)
            }
            is AppUpdateDownloadState.Error -> {
                notificationManager().notify(
                    NOTIFICATION_ID,
                    AppUpdateDownloadNotifications.failed(this, update)
                )
                stopForeground(STOP_FOREGROUND_DETACH)
            }
            else -> stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }

    private fun promoteToForeground(notification: Notification) {
        // From API 34 on, the call passes an explicit foreground service type, here data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun ensureChannel() {
        // Notification channels exist only from API 26, so nothing is created below that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = notificationManager()
        // An existing channel is left untouched.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "应用更新",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "FreeTalker 应用更新下载进度"
                setShowBadge(false)
            }
        )
    }

    private fun notificationManager(): NotificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private companion object {
        const val CHANNEL_ID = "app_update_download"
        const val NOTIFICATION_ID = 1047
    }
}

/**
 * Returns the version code that a state refers to: Idle gives null, and Error gives null when it
 * carries no update.
 */
fun AppUpdateDownloadState.updateVersionCodeOrNull(): Int? {
    return when (this) {
        AppUpdateDownloadState.Idle -> null
        is AppUpdateDownloadState.Downloading -> update.latestVersionCode
        is AppUpdateDownloadState.ReadyToInstall -> update.latestVersionCode
        is AppUpdateDownloadState.Error -> update?.latestVersionCode
    }
}
