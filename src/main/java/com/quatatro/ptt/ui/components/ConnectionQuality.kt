package com.quatatro.ptt.ui.components

/**
 * Connection quality levels for network status indicators
 */
enum class ConnectionQuality {
    /**
     * Reordering entries changes their ordinal values and compareTo results.
     */
    EXCELLENT,
    GOOD,
    POOR,
    LOST,
    DISCONNECTED
}
