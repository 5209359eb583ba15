/*
 * Plays PTT event tones along two paths: most events go through one shared SoundPool, while events
 * in completePlaybackEvents and every playEventReliably call go through a MediaPlayer built for
 * each tone. Each request first checks the user's category switch in PttTonePreferences, then asks
 * PttToneCatalog for the tone name and volume. At most one MediaPlayer exists at a time. A
 * non-preempting request that arrives while it plays waits in a one-slot queue and starts when the
 * current tone completes or errors. init must run first; without it only SoundPool logging happens
 * and complete tones are dropped.
 */
package com.quatatro.ptt.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.util.Log

/**
 * PTT 事件提示音播放器。
 *
 * - 主选情境音用 [SoundPool] 播放（低延迟，支持同时发声）。
 * - 少量指定提示音用一次性 [MediaPlayer] 串行播放，同时只保留一首，
 *   新请求到达时替换队列中的旧请求（见 [queuedCompleteTone]）。
 * - SoundPool 用 USAGE_MEDIA，完整提示音用 USAGE_VOICE_COMMUNICATION。
 * - 音量在 [PttToneCatalog.volumeFor] 按事件配置，SoundPool 用 play() 的 leftVol/rightVol。
 * - 用户可通过 [PttTonePreferences] 开关每类，disabled 时跳过播放。
 */
object PttTonePlayer {
    private const val TAG = "PttTonePlayer"

    /**
     * Stays null until init builds the pool, and is reset to null if building fails; playEvent
     * treats null as unavailable.
     */
    private var soundPool: SoundPool? = null
    /**
     * Maps tone name to SoundPool sound id, filled only by init and only for names that resolve to
     * a raw resource.
     */
    private val soundIds = mutableMapOf<String, Int>()
    /**
     * Refreshed on every init call, even when the pool already exists; while it is null,
     * playEventReliably and the dequeue path return early.
     */
    private var appContext: Context? = null
    private var completeTonePlayer: MediaPlayer? = null
    /**
     * A single slot: a newer non-preempting request overwrites it, and a preempting request clears
     * it.
     */
    private var queuedCompleteTone: CompleteToneRequest? = null

    /**
     * Events in this set skip SoundPool in playEvent and are played whole through MediaPlayer.
     */
    private val completePlaybackEvents = setOf(
        PttEvent.CHANNEL_FOUND,
        PttEvent.RECONNECTED,
        PttEvent.DIRECT_CALL_INCOMING,
        PttEvent.DIRECT_CALL_ACCEPTED,
        PttEvent.DIRECT_CALL_DECLINED,
        PttEvent.DIRECT_CALL_NO_ANSWER,
        PttEvent.DIRECT_CALL_PTT_DOWN,
        PttEvent.DIRECT_CALL_PTT_UP,
        PttEvent.DIRECT_CALL_REMOTE_END,
        PttEvent.DIRECT_CALL_ROOM_RELEASE,
    )

    private data class CompleteToneRequest(
        val event: PttEvent,
        val toneName: String,
        val volume: Float,
    )

    private val completeToneAudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /**
     * 初始化音频资源（主选 wav）。
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        // A repeated init keeps the existing pool and its loaded ids; only the context above is
        // updated.
        if (soundPool != null) return
        try {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            soundPool = SoundPool.Builder()
                .setMaxStreams(8)
                .setAudioAttributes(audioAttributes)
                .build()
            // 主选情境音 wav 资源
            for (name in PttToneCatalog.PRIMARY_TONE_NAMES) {
                val resId = getRawResId(context, name)
                if (resId != 0) {
                    // load returns the id at once while decoding continues in the background, so a
                    // play right after init can be rejected with streamId 0.
                    soundIds[name] = soundPool!!.load(context, resId, 1)
                } else {
                    Log.w(TAG, "wav 资源未找到: $name")
                }
            }
            Log.i(TAG, "SoundPool 初始化完成, 主选 wav 资源加载 (loaded=${soundIds.size})")
        } catch (e: Exception) {
            Log.w(TAG, "SoundPool 初始化失败, 主选音色 0 触发", e)
            // Dropping the partly built pool makes playEvent log "unavailable" instead of using
            // it.
            soundPool = null
        }
    }

    /**
     * 播放指定事件对应的提示音。
     * @param priority SoundPool priority（仅 SoundPool 分支生效）
     */
    fun playEvent(event: PttEvent, priority: Int = 1) {
        val ctx = appContext
        // 检查用户开关
        if (ctx != null && !PttTonePreferences.isEventEnabled(ctx, event)) return
        // 查映射表
        val toneName = PttToneCatalog.toneFor(event) ?: return
        val volume = PttToneCatalog.volumeFor(event)
        if (event in completePlaybackEvents) {
            if (ctx != null) {
                // Only incoming call and room release cut off a playing tone; the other complete
                // events queue behind it.
                val preempt = event == PttEvent.DIRECT_CALL_ROOM_RELEASE ||
                    event == PttEvent.DIRECT_CALL_INCOMING
                Log.d(TAG, "[tone] complete request event=$event tone=$toneName volume=$volume preempt=$preempt")
                playCompleteTone(ctx, event, toneName, volume, preempt = preempt)
            }
            return
        }
        // SoundPool 分支
        val pool = soundPool
        if (pool == null) {
            Log.w(TAG, "[tone] soundpool unavailable event=$event tone=$toneName")
            return
        }
        val soundId = soundIds[toneName] ?: run {
            Log.w(TAG, "[tone] soundpool missing loaded id event=$event tone=$toneName")
            return
        }
        try {
            // Converts a play count to a SoundPool loop count: 3 plays gives loopCount 2, and 0 or
            // a negative value is raised to 1 play, giving loopCount 0.
            val repeatCount = PttToneCatalog.playCountFor(event).coerceAtLeast(1)
            val loopCount = repeatCount - 1
            val streamId = pool.play(soundId, volume, volume, priority, loopCount, 1f)
            // A 0 result means SoundPool refused the stream; it is only logged and never retried.
            if (streamId == 0) {
                Log.w(TAG, "[tone] soundpool play rejected event=$event tone=$toneName priority=$priority")
            }
            Log.d(
                TAG,
                "[tone] soundpool play event=$event tone=$toneName priority=$priority " +
                    "loopCount=$loopCount streamId=$streamId volume=$volume",
            )
        } catch (e: Exception) {
            Log.w(TAG, "playEvent $event (tone=$toneName) 失败", e)
        }
    }

    /**
     * 以抢占方式完整播放事件提示音。
     */
    fun playEventReliably(event: PttEvent, priority: Int = 1) {
        val ctx = appContext ?: return
        if (!PttTonePreferences.isEventEnabled(ctx, event)) return
        val toneName = PttToneCatalog.toneFor(event) ?: return
        val volume = PttToneCatalog.volumeFor(event)
        Log.d(TAG, "[tone] reliable complete request event=$event tone=$toneName priority=$priority volume=$volume preempt=true")
        playCompleteTone(ctx, event, toneName, volume, preempt = true)
    }

    /**
     * 播放获取失败提示音。
     */
    fun playFailBeep() {
        playEvent(PttEvent.ACQUIRE_FAILED, priority = 2)
    }

    /**
     * 只保留一个完整提示音：播放中默认跳过新请求并记住它；高优提示可抢占当前提示。
     */
    private fun playCompleteTone(
        context: Context,
        event: PttEvent,
        toneName: String,
        volume: Float,
        preempt: Boolean = false,
    ) {
        val currentPlayer = completeTonePlayer
        // If isPlaying throws on a player in a bad state, the player is treated as idle and gets
        // replaced.
        val isCurrentlyPlaying = runCatching { currentPlayer?.isPlaying == true }.getOrDefault(false)
        if (isCurrentlyPlaying && !preempt) {
            // Only the latest waiting request survives; an earlier queued tone is lost.
            queuedCompleteTone = CompleteToneRequest(event, toneName, volume)
            Log.d(TAG, "[tone] complete queued event=$event tone=$toneName")
            return
        }
        if (preempt) {
            // The preempting tone discards the queued one, so that tone will not play afterwards.
            queuedCompleteTone = null
            if (currentPlayer != null) {
                Log.d(TAG, "[tone] complete preempt event=$event tone=$toneName")
            }
        }

        // Releasing first stops the current tone and detaches its listeners, so its late
        // completion cannot dequeue or release the new player.
        releaseCompleteTonePlayer()

        val resId = getRawResId(context, toneName)
        if (resId == 0) return

        try {
            // A null return means the resource could not be prepared, and the request ends
            // silently.
            val player = MediaPlayer.create(context, resId, completeToneAudioAttributes, 0) ?: return
            completeTonePlayer = player
            player.setVolume(volume, volume)
            // After completion the player is released, then any queued request starts, which
            // chains tones one after another.
            player.setOnCompletionListener {
                Log.d(TAG, "[tone] complete completion event=$event tone=$toneName")
                releaseCompleteTonePlayer()
                playQueuedCompleteToneIfAny()
            }
            player.setOnErrorListener { _, what, extra ->
                releaseCompleteTonePlayer()
                Log.w(TAG, "[tone] complete error event=$event tone=$toneName what=$what extra=$extra")
                playQueuedCompleteToneIfAny()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and dequeue a second time.
                true
            }
            player.start()
            Log.d(TAG, "[tone] complete start event=$event tone=$toneName volume=$volume preempt=$preempt")
        } catch (e: Exception) {
            releaseCompleteTonePlayer()
            Log.w(TAG, "playCompleteTone $event (tone=$toneName) 失败", e)
        }
    }

    private fun playQueuedCompleteToneIfAny() {
        val queued = queuedCompleteTone ?: return
        // The slot is cleared before replaying; the dequeued request is non-preempting, but it
        // starts at once because the old player was already released.
        queuedCompleteTone = null
        val ctx = appContext ?: return
        Log.d(TAG, "[tone] complete dequeue event=${queued.event} tone=${queued.toneName}")
        playCompleteTone(ctx, queued.event, queued.toneName, queued.volume)
    }

    private fun releaseCompleteTonePlayer() {
        val player = completeTonePlayer
        completeTonePlayer = null
        // Each step is wrapped on its own so that a throw from one does not skip the rest; the
        // field is cleared first so callers never see a released player.
        runCatching { player?.setOnCompletionListener(null) }
        runCatching { player?.setOnErrorListener(null) }
        runCatching { player?.release() }
    }

    private fun getRawResId(context: Context, name: String): Int {
        return try {
            // getIdentifier returns 0 for an unknown name, and exceptions also map to 0; every
            // caller treats 0 as "no such tone".
            context.resources.getIdentifier(name, "raw", context.packageName)
        } catch (e: Exception) {
            0
        }
    }
}
