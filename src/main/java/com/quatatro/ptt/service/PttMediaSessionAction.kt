package com.quatatro.ptt.service

/** PTT transitions requested by the MediaSession. */
sealed interface PttMediaSessionAction {
    /**
     * Press and Release carry no data, so one instance each suffices.
     */
    data object Press : PttMediaSessionAction
    data object Release : PttMediaSessionAction
}
