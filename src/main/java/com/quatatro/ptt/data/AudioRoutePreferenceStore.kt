/*
 * Saves the chosen audio route as its enum name in private SharedPreferences and reads it back,
 * falling back to SPEAKER.
 */
package com.quatatro.ptt.data

import android.content.Context

import com.quatatro.ptt.data.livekit.AudioRoutePreference

/**
 * AudioRoutePreference を SharedPreferences でグローバルに保存する。
 *
 * - 保存先: SharedPreferences "ptt_audio_route"
 * - アプリ再起動後も前回選択が復元される
 */
object AudioRoutePreferenceStore {

    private const val PREF_NAME = "ptt_audio_route"
    private const val KEY_AUDIO_ROUTE = "audio_route"

    /**
     * 保存済みの AudioRoutePreference を返す。未保存時は SPEAKER。
     */
    fun get(context: Context): AudioRoutePreference {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A missing key returns the SPEAKER name as the default.
        val raw = prefs.getString(KEY_AUDIO_ROUTE, AudioRoutePreference.SPEAKER.name)
        // A stored name matching no enum constant makes valueOf throw, which runCatching turns
        // into SPEAKER.
        return runCatching { AudioRoutePreference.valueOf(raw ?: AudioRoutePreference.SPEAKER.name) }
            .getOrDefault(AudioRoutePreference.SPEAKER)
    }

    /**
     * AudioRoutePreference を GLOBAL 保存する。
     * SharedPreferences.apply() — 非同期 commit、メインスレッドをブロックしない。
     */
    fun set(context: Context, preference: AudioRoutePreference) {
        // Stores preference.name, the same form get parses, so renaming a constant sends old saved
        // values to SPEAKER.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_AUDIO_ROUTE, preference.name)
            .apply()
    }
}
