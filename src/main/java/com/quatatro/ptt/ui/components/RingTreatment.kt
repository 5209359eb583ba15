package com.quatatro.ptt.ui.components

/**
 * Visual treatment applied to the PTT ring.
 */
internal enum class RingTreatment {
    IDLE_BREATH,

    TX_ENERGY,

    RX_SIGNAL,

    RECONNECT_DASH,

    EMERGENCY_ALERT,

    DISCONNECTED,
}
