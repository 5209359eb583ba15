package com.quatatro.ptt.data.livekit

import android.content.Context
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope

/** Connection facts of the current room for the manager's helpers. */
internal class LiveKitConnectLogger(
    private val context: Context,
    private val scope: CoroutineScope,
    private val resolveRoom: () -> Room?,
    private val publishChannelStatus: (ByteArray) -> Unit,
) {
    /** The channel is the LiveKit room the manager is in, named after the group. */
    val channelId: String?
        get() = resolveRoom()?.name

    /** No connect of this app runs in all-PUN mode. */
    fun isAllPun(): Boolean = false
}
