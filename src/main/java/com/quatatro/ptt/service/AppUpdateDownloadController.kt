/*
 * Turns update requests into foreground-service intents. start serializes the update with a Moshi
 * adapter of the same DTO type the handler parses, and cancel sends only the version code. Both
 * use startForegroundService, so the service must call startForeground promptly after either
 * command.
 */
package com.quatatro.ptt.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.quatatro.ptt.data.dto.AppUpdateDto
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AppUpdateDownloadController @Inject constructor(
    @param:ApplicationContext private val context: Context,
    moshi: Moshi,
) {
    private val adapter: JsonAdapter<AppUpdateDto> = moshi.adapter(AppUpdateDto::class.java)

    fun start(update: AppUpdateDto) {
        val intent = Intent(context, AppUpdateDownloadService::class.java).apply {
            action = AppUpdateDownloadContract.ACTION_START_UPDATE
            putExtra(AppUpdateDownloadContract.EXTRA_UPDATE_JSON, adapter.toJson(update))
        }
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Even a cancel starts the service; if nothing matches, the handler simply stops it again.
     */
    fun cancel(versionCode: Int) {
        val intent = Intent(context, AppUpdateDownloadService::class.java).apply {
            action = AppUpdateDownloadContract.ACTION_CANCEL_UPDATE
            putExtra(AppUpdateDownloadContract.EXTRA_UPDATE_VERSION_CODE, versionCode)
        }
        ContextCompat.startForegroundService(context, intent)
    }
}
