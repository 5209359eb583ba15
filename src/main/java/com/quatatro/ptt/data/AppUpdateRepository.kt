/*
 * Sends an installed versionCode to ApiService.checkAndroidUpdate and returns its AppUpdateDto
 * unchanged; exceptions from the call reach the caller.
 */
package com.quatatro.ptt.data

import com.quatatro.ptt.data.dto.AppUpdateDto

import javax.inject.Inject
import javax.inject.Singleton

/**
 * ApiService 経由で Android アプリのアップデート有無を確認する。
 */
@Singleton
class AppUpdateRepository @Inject constructor(
    private val api: ApiService,
) {
    suspend fun checkAndroidUpdate(versionCode: Int): AppUpdateDto =
        api.checkAndroidUpdate(versionCode)
}
