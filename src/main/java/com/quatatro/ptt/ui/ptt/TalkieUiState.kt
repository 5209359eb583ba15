package com.quatatro.ptt.ui.ptt

import com.quatatro.ptt.data.livekit.PttLiveKitManager
import com.quatatro.ptt.ui.components.PttRingState
import com.quatatro.ptt.vm.PttUiState

/**
 * Single source of truth for the Talkie station's ambient display. Maps join (PttUiState)
 * + connState + emergency + remote speaker onto this derived state so ONE ring tone + disk
 * text follow a strict priority:
 *
 *   Emergency > Reconnecting > Connecting > Denied > Pressed(Acquiring)
 *             > Speaking > Releasing > Listening > Idle
 *
 * The ring = [ringState] (mapped to motion), the big disk text = [diskText].
 */
sealed interface TalkieUiState {
    val ringState: PttRingState
    val diskText: String

    data object Idle : TalkieUiState {
        override val ringState = PttRingState.idle
        override val diskText = "按住说话"
    }

    data object Listening : TalkieUiState {
        override val ringState = PttRingState.receiving
        override val diskText = "请等待"
    }

    data object Speaking : TalkieUiState {
        override val ringState = PttRingState.txPressedStable
        override val diskText = "松开停止"
    }

    /**
     * Renders exactly like Idle, with the same ring and text; only its place in the from()
     * ordering tells them apart.
     */
    data object Releasing : TalkieUiState {
        override val ringState = PttRingState.idle
        override val diskText = "按住说话"
    }

    data object Pressed : TalkieUiState {
        override val ringState = PttRingState.pressed
        override val diskText = "正在抢麦"
    }

    /**
     * Keeps the idle ring, so only the disk text distinguishes a failed grab from Idle.
     */
    data object Denied : TalkieUiState {
        override val ringState = PttRingState.idle
        override val diskText = "抢麦失败"
    }

    data object Connecting : TalkieUiState {
        override val ringState = PttRingState.connecting
        override val diskText = "正在连接"
    }

    /**
     * Shares the connecting ring with Connecting; only the disk text differs.
     */
    data object Reconnecting : TalkieUiState {
        override val ringState = PttRingState.connecting
        override val diskText = "正在重连"
    }

    data object Emergency : TalkieUiState {
        override val ringState = PttRingState.emergency
        override val diskText = "按住广播"
    }

    companion object {
        /**
         * Priority-ordered reduction. Earlier rules dominate later ones:
         * emergency > reconnecting > connecting > denied > pressed > speaking > releasing
         * > listening(receiving) > idle. A remote speaker flips an otherwise-idle station to
         * [Listening].
         */
        fun from(
            pttState: PttUiState,
            connState: PttLiveKitManager.ConnState,
            emergency: Boolean,
            receiving: Boolean,
        ): TalkieUiState = when {
            // Emergency is checked before connection state, so it shows even while connecting or
            // reconnecting.
            emergency -> Emergency
            // Connection states outrank every PttUiState, so a local Speaking during a reconnect
            // still shows Reconnecting.
            connState == PttLiveKitManager.ConnState.RECONNECTING -> Reconnecting
            connState == PttLiveKitManager.ConnState.CONNECTING -> Connecting
            pttState is PttUiState.Failed -> Denied
            pttState is PttUiState.Acquiring -> Pressed
            pttState is PttUiState.Speaking -> Speaking
            pttState is PttUiState.Releasing -> Releasing
            // Remote speaker flips idle ONLY. Never overrides local capture/transition:
            // Failed/Acquiring/Speaking/Releasing already returned above.
            receiving -> Listening
            // A local Listening state without a remote speaker renders as Idle, the same as the
            // else branch.
            pttState is PttUiState.Listening -> Idle
            else -> Idle
        }
    }
}
