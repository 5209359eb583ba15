/*
 * Installs a process-wide uncaught-exception handler in front of whichever handler was already
 * set. The new handler logs and swallows two kinds of audio failure, and passes every other
 * throwable on to the previous handler.
 */
package com.quatatro.ptt

import android.app.Application
import android.util.Log
import dagger.hilt.android.HiltAndroidApp

/**
 * 应用全局 Application。
 *
 * 搭配 Hilt Gradle 插件与注解处理器生成应用级依赖容器。
 */
@HiltAndroidApp
class PttApplication : Hilt_PttApplication() {

    override fun onCreate() {
        super.onCreate()
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // A swallowed throwable skips the previous handler, so the default crash path does not run
        // for it. The thread that threw has still ended.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val isWebRtcAudioTrackIssue =
                throwable is UnsupportedOperationException &&
                    throwable.message?.contains("Cannot create AudioTrack") == true
            if (isWebRtcAudioTrackIssue) {
                Log.e(
                    TAG,
                    "[uncaught-audio] caught AudioTrack exception, suppressing crash",
                    throwable,
                )
                Log.e(TAG, "[uncaught-audio] stackTrace: ${throwable.stackTraceToString()}")
                return@setDefaultUncaughtExceptionHandler
            }
            // Checked second: any stack frame whose class name contains
            // CommunicationWorkaroundImpl matches, whatever the exception type.
            val isCommWorkaroundIssue =
                throwable.stackTrace.any { it.className.contains("CommunicationWorkaroundImpl") }
            if (isCommWorkaroundIssue) {
                Log.e(
                    TAG,
                    "[uncaught-comm] caught CommunicationWorkaroundImpl, suppressing",
                    throwable,
                )
                Log.e(TAG, "[uncaught-comm] stackTrace: ${throwable.stackTraceToString()}")
                return@setDefaultUncaughtExceptionHandler
            }
            // Every other throwable reaches the handler that was installed before this one, if
            // there was one.
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    private companion object {
        private const val TAG = "PttApplication"
    }
}
