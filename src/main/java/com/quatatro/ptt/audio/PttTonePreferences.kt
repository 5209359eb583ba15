/*
 * Stores three user switches (transmit, receive and network tones) in a private SharedPreferences
 * file and maps each PttEvent to one of them or to always-on. PttTonePlayer calls isEventEnabled
 * before every tone, so a switch change applies to the next tone without restarting anything.
 * Getters read the stored value each time with a default of true, so a switch that was never set
 * counts as enabled. The when in isEventEnabled has no else branch, so a new PttEvent value will
 * not compile until it is given a category here.
 */
package com.quatatro.ptt.audio

import android.content.Context
import android.content.SharedPreferences

/**
 * PTT Tone 用户开关偏好（3 类独立开关，默认全开）。
 *
 * SharedPreferences 文件名: "ptt_tone_preferences"
 * Key: ptt_tones_enabled / receive_tones_enabled / network_tones_enabled
 */
object PttTonePreferences {
    /**
     * Renaming the file would orphan saved switches and return every user to the all-on defaults.
     */
    private const val PREF_NAME = "ptt_tone_preferences"

    // 三类开关 key
    const val KEY_PTT_TONES = "ptt_tones_enabled"
    /**
     * These keys are public, and the stored values live under these exact strings; changing one
     * silently resets that switch to true.
     */
    const val KEY_RECEIVE_TONES = "receive_tones_enabled"
    const val KEY_NETWORK_TONES = "network_tones_enabled"

    /**
     * Opened on each call instead of cached; the platform returns the same in-process instance for
     * the same name.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    // ───────────────────────────── 发射音 ──────────────────────────────

    fun isPttTonesEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PTT_TONES, true)

    /**
     * apply updates the in-memory value at once and writes to disk later, so an isPttTonesEnabled
     * call right after already sees the new value.
     */
    fun setPttTonesEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_PTT_TONES, enabled).apply()
    }

    // ───────────────────────────── 接收音 ──────────────────────────────

    fun isReceiveTonesEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_RECEIVE_TONES, true)

    /**
     * Turns off receive-class tones, including DIRECT_CALL_INCOMING, which would otherwise preempt
     * a playing complete tone.
     */
    fun setReceiveTonesEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_RECEIVE_TONES, enabled).apply()
    }

    // ───────────────────────────── 网络音 ──────────────────────────────

    fun isNetworkTonesEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_NETWORK_TONES, true)

    /**
     * Mutes CHANNEL_FOUND and RECONNECTED on the complete-tone path, and DISCONNECTED,
     * NETWORK_DEGRADED, RECONNECTING and ROOM_EMPTY on SoundPool.
     */
    fun setNetworkTonesEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_NETWORK_TONES, enabled).apply()
    }

    // ───────────────────────────── 事件判定 ────────────────────────────

    /**
     * 返回事件是否启用（根据用户开关）。
     * - TRANSMIT_WARNING / DIRECT_CALL_IDLE_WARNING / DIRECT_CALL_AUTO_END
     *   / DIRECT_CALL_ROOM_RELEASE / DIRECT_CALL_ACCEPTED / EMERGENCY_*
     *   无独立开关，始终启用。
     * - PTT 类（ACQUIRE / RELEASE / ACQUIRE_FAILED / DIRECT_CALL_OUTGOING）受
     *   isPttTonesEnabled 控制。
     * - 接收类（RX_* / DIRECT_CALL_INCOMING / DIRECT_CALL_REMOTE_END）受
     *   isReceiveTonesEnabled 控制。
     * - 网络类（CHANNEL_FOUND / DISCONNECTED / NETWORK_DEGRADED / RECONNECTING
     *   / RECONNECTED / ROOM_EMPTY）受 isNetworkTonesEnabled 控制。
     * - DIRECT_CALL_DECLINED / NO_ANSWER / PTT_DOWN / PTT_UP 属发射动作类
     *   → isPttTonesEnabled。
     */
    fun isEventEnabled(context: Context, event: PttEvent): Boolean = when (event) {
        // 无独立开关：始终启用
        PttEvent.TRANSMIT_WARNING,
        PttEvent.DIRECT_CALL_IDLE_WARNING,
        PttEvent.DIRECT_CALL_AUTO_END,
        PttEvent.DIRECT_CALL_ROOM_RELEASE,
        PttEvent.DIRECT_CALL_ACCEPTED -> true

        // PTT 控制类
        PttEvent.ACQUIRE,
        PttEvent.RELEASE,
        PttEvent.ACQUIRE_FAILED,
        PttEvent.DIRECT_CALL_OUTGOING,
        PttEvent.DIRECT_CALL_DECLINED,
        PttEvent.DIRECT_CALL_NO_ANSWER,
        PttEvent.DIRECT_CALL_PTT_DOWN,
        PttEvent.DIRECT_CALL_PTT_UP -> isPttTonesEnabled(context)

        // 接收类
        PttEvent.RX_INCOMING,
        PttEvent.RX_END,
        PttEvent.DIRECT_CALL_INCOMING,
        PttEvent.DIRECT_CALL_REMOTE_END -> isReceiveTonesEnabled(context)

        // 网络类
        PttEvent.CHANNEL_FOUND,
        PttEvent.DISCONNECTED,
        PttEvent.NETWORK_DEGRADED,
        PttEvent.RECONNECTING,
        PttEvent.RECONNECTED,
        PttEvent.ROOM_EMPTY -> isNetworkTonesEnabled(context)

        // 紧急类：始终启用
        PttEvent.EMERGENCY,
        PttEvent.EMERGENCY_SELF,
        PttEvent.EMERGENCY_END -> true
    }
}
