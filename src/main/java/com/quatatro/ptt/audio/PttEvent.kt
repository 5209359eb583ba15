/*
 * Lists every PTT event the app can signal. Each carries a string key, the name of its default
 * tone, and an i18n key. Every defaultTone equals the entry for that event in PttToneCatalog's
 * event-to-tone map, so changing a tone means editing both places. The companion reads the
 * catalog's tone-name list, so this enum and the catalog refer to each other.
 */
package com.quatatro.ptt.audio

/** PTT 事件类型。 */
enum class PttEvent(val key: String, val defaultTone: String, val i18nKey: String) {
    /**
     * Several events share a tone. ACQUIRE_FAILED, TRANSMIT_WARNING, RECONNECTING and ROOM_EMPTY
     * all default to error, and RECONNECTED shares connection_found with CHANNEL_FOUND.
     */
    ACQUIRE("acquire", "outgoing", "ptt_event_acquire"),
    RELEASE("release", "pttup", "ptt_event_release"),
    RX_INCOMING("rx_incoming", "incoming", "ptt_event_rx_incoming"),
    CHANNEL_FOUND("channel_found", "connection_found", "ptt_event_channel_found"),
    EMERGENCY("emergency", "alert", "ptt_event_emergency"),
    ACQUIRE_FAILED("acquire_failed", "error", "ptt_event_acquire_failed"),
    TRANSMIT_WARNING("transmit_warning", "error", "ptt_event_transmit_warning"),
    RX_END("rx_end", "over", "ptt_event_rx_end"),
    NETWORK_DEGRADED("network_degraded", "connection_lost", "ptt_event_network_degraded"),
    RECONNECTING("reconnecting", "error", "ptt_event_reconnecting"),
    RECONNECTED("reconnected", "connection_found", "ptt_event_reconnected"),
    ROOM_EMPTY("room_empty", "error", "ptt_event_room_empty"),
    DISCONNECTED("disconnected", "connection_lost", "ptt_event_disconnected"),
    EMERGENCY_SELF("emergency_self", "emergency_outgoing_start", "ptt_event_emergency_self"),
    EMERGENCY_END("emergency_end", "emergency_outgoing_end", "ptt_event_emergency_end"),
    DIRECT_CALL_OUTGOING("direct_call_outgoing", "tait_style_direct_call_incoming_candidate", "ptt_event_direct_call_outgoing"),
    DIRECT_CALL_INCOMING("direct_call_incoming", "direct_call_emergency_alert_two_beep", "ptt_event_direct_call_incoming"),
    DIRECT_CALL_ACCEPTED("direct_call_accepted", "tait_style_talk_permit_candidate", "ptt_event_direct_call_accepted"),
    DIRECT_CALL_DECLINED("direct_call_declined", "direct_call_declined_candidate", "ptt_event_direct_call_declined"),
    DIRECT_CALL_NO_ANSWER("direct_call_no_answer", "direct_call_no_answer_candidate", "ptt_event_direct_call_no_answer"),
    DIRECT_CALL_PTT_DOWN("direct_call_ptt_down", "direct_call_idle_warning_v1", "ptt_event_direct_call_ptt_down"),
    DIRECT_CALL_PTT_UP("direct_call_ptt_up", "nextel_style_direct_call_end_candidate", "ptt_event_direct_call_ptt_up"),
    DIRECT_CALL_REMOTE_END("direct_call_remote_end", "tait_style_call_end_candidate", "ptt_event_direct_call_remote_end"),
    DIRECT_CALL_IDLE_WARNING("direct_call_idle_warning", "tait_style_idle_warning_candidate", "ptt_event_direct_call_idle_warning"),
    /**
     * DIRECT_CALL_AUTO_END and DIRECT_CALL_ROOM_RELEASE reuse the emergency_outgoing_end tone of
     * EMERGENCY_END.
     */
    DIRECT_CALL_AUTO_END("direct_call_auto_end", "emergency_outgoing_end", "ptt_event_direct_call_auto_end"),
    DIRECT_CALL_ROOM_RELEASE("direct_call_room_release", "emergency_outgoing_end", "ptt_event_direct_call_room_release");

    companion object {
        /**
         * Read from PttToneCatalog when this companion is initialized.
         */
        val ALL_TONES: List<String> = PttToneCatalog.PRIMARY_TONE_NAMES
    }
}
