/*
 * Keeps update-prompt state in the "app_update" DataStore and answers two questions from it:
 * should the optional update prompt for a given versionCode stay hidden, and is an automatic check
 * due. Callers pass the current time in milliseconds, so every check compares stored timestamps
 * with that argument rather than reading a clock. snoozeUpdate and recordAutoCheck write the
 * timestamps that shouldSuppressOptional and shouldAutoCheck later read.
 */
package com.quatatro.ptt.data

import android.content.Context

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.first

/**
 * DataStore で 2 種類のフラグを管理する。
 * - [shouldSuppressOptional] / [snoozeUpdate]: 後で / このバージョンをスキップ の解除期限
 * - [recordAutoCheck] / [shouldAutoCheck]: 自動チェックのレート制限 (1 日 1 回)
 */
@Singleton
class AppUpdatePreference @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val snoozedVersionCodeKey = intPreferencesKey("snoozed_version_code")
    private val snoozedAtMsKey = longPreferencesKey("snoozed_at_ms")
    private val ignoredVersionCodeKey = intPreferencesKey("ignored_version_code")
    private val lastAutoCheckMsKey = longPreferencesKey("last_auto_check_ms")

    /** 現在の versionCode について「後で」または「スキップ」が記録されているかを返す */
    suspend fun shouldSuppressOptional(versionCode: Int, nowMs: Long): Boolean {
        // first() takes one snapshot of the current data and does not keep observing later edits.
        val prefs = context.appUpdateDataStore.data.first()

        // このバージョンがスキップ済みなら解除しない
        if (prefs[ignoredVersionCodeKey] == versionCode) return true

        // スヌーズ期限内かチェック
        val snoozedVersion = prefs[snoozedVersionCodeKey] ?: return false
        // A snooze recorded for another versionCode does not suppress, so a newer release prompts
        // again even within 24h.
        if (snoozedVersion != versionCode) return false
        val snoozedAt = prefs[snoozedAtMsKey] ?: return false
        // Example: snoozed at 1000, now 1000 + 86,399,999 gives true; one millisecond later the
        // difference equals SNOOZE_MS and gives false.
        return (nowMs - snoozedAt) < SNOOZE_MS
    }

    /** 「後で」: 24h スヌーズを記録する */
    suspend fun snoozeUpdate(versionCode: Int, nowMs: Long) {
        // Version and time are written in one edit, so a reader sees both or neither.
        context.appUpdateDataStore.edit { prefs ->
            prefs[snoozedVersionCodeKey] = versionCode
            prefs[snoozedAtMsKey] = nowMs
        }
    }

    /** 自動チェックの実行時刻を記録する */
    suspend fun recordAutoCheck(nowMs: Long) {
        context.appUpdateDataStore.edit { prefs ->
            prefs[lastAutoCheckMsKey] = nowMs
        }
    }

    /** 前回自動チェックから AUTO_CHECK_INTERVAL_MS 経過しているか */
    suspend fun shouldAutoCheck(nowMs: Long, intervalMs: Long = AUTO_CHECK_INTERVAL_MS): Boolean {
        // With no recorded check the check is due at once.
        val last = context.appUpdateDataStore.data.first()[lastAutoCheckMsKey] ?: return true
        // Uses >=, so exactly one interval after the last check already counts as due.
        return (nowMs - last) >= intervalMs
    }

    /**
     * Both constants equal 86,400,000 ms.
     */
    private companion object {
        /** 1 日 1 回の自動チェック */
        const val AUTO_CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L

        /** スヌーズ有効期間: 24h */
        const val SNOOZE_MS = 24 * 60 * 60 * 1000L
    }
}
