/*
 * Supplies, for each PttEvent, the tone name, volume and play count used when that event sounds.
 * PRIMARY_EVENTS lists all 26 events in declaration order. PRIMARY_TONE_NAMES lists the 19
 * distinct tones those events use, sorted alphabetically. toneFor looks events up in a private map
 * that repeats each event's defaultTone. A new event has to be added to the enum, the event list
 * and the map, and any new tone to the name list.
 */
package com.quatatro.ptt.audio

/** PTT 提示音目录及事件到提示音的映射。 */
object PttToneCatalog {
    val PRIMARY_EVENTS: List<PttEvent> = listOf(
        PttEvent.ACQUIRE,
        PttEvent.RELEASE,
        PttEvent.RX_INCOMING,
        PttEvent.CHANNEL_FOUND,
        PttEvent.EMERGENCY,
        PttEvent.ACQUIRE_FAILED,
        PttEvent.TRANSMIT_WARNING,
        PttEvent.RX_END,
        PttEvent.NETWORK_DEGRADED,
        PttEvent.RECONNECTING,
        PttEvent.RECONNECTED,
        PttEvent.ROOM_EMPTY,
        PttEvent.DISCONNECTED,
        PttEvent.EMERGENCY_SELF,
        PttEvent.EMERGENCY_END,
        PttEvent.DIRECT_CALL_OUTGOING,
        PttEvent.DIRECT_CALL_INCOMING,
        PttEvent.DIRECT_CALL_ACCEPTED,
        PttEvent.DIRECT_CALL_DECLINED,
        PttEvent.DIRECT_CALL_NO_ANSWER,
        PttEvent.DIRECT_CALL_PTT_DOWN,
        PttEvent.DIRECT_CALL_PTT_UP,
        PttEvent.DIRECT_CALL_REMOTE_END,
        PttEvent.DIRECT_CALL_IDLE_WARNING,
        PttEvent.DIRECT_CALL_AUTO_END,
        PttEvent.DIRECT_CALL_ROOM_RELEASE,
    )
    /**
     * Empty, so no event is currently set apart from the primary set.
     */
    val RESERVED_EVENTS: List<PttEvent> = emptyList()
    /**
     * Holds exactly one entry per distinct tone used in the map below, in alphabetical order. For
     * example, error appears once although four events use it.
     */
    val PRIMARY_TONE_NAMES: List<String> = listOf(
        "alert",
        "connection_found",
        "connection_lost",
        "direct_call_declined_candidate",
        "direct_call_emergency_alert_two_beep",
        "direct_call_idle_warning_v1",
        "direct_call_no_answer_candidate",
        "emergency_outgoing_end",
        "emergency_outgoing_start",
        "error",
        "incoming",
        "nextel_style_direct_call_end_candidate",
        "outgoing",
        "over",
        "pttup",
        "tait_style_call_end_candidate",
        "tait_style_direct_call_incoming_candidate",
        "tait_style_idle_warning_candidate",
        "tait_style_talk_permit_candidate",
    )

    /**
     * Repeats PttEvent.defaultTone for each event, so the two must be kept in step.
     */
    private val primaryToneByEvent: Map<PttEvent, String> = mapOf(
        PttEvent.ACQUIRE to "outgoing",
        PttEvent.RELEASE to "pttup",
        PttEvent.RX_INCOMING to "incoming",
        PttEvent.CHANNEL_FOUND to "connection_found",
        PttEvent.EMERGENCY to "alert",
        PttEvent.ACQUIRE_FAILED to "error",
        PttEvent.TRANSMIT_WARNING to "error",
        PttEvent.RX_END to "over",
        PttEvent.NETWORK_DEGRADED to "connection_lost",
        PttEvent.RECONNECTING to "error",
        PttEvent.RECONNECTED to "connection_found",
        PttEvent.ROOM_EMPTY to "error",
        PttEvent.DISCONNECTED to "connection_lost",
        PttEvent.EMERGENCY_SELF to "emergency_outgoing_start",
        PttEvent.EMERGENCY_END to "emergency_outgoing_end",
        PttEvent.DIRECT_CALL_OUTGOING to "tait_style_direct_call_incoming_candidate",
        PttEvent.DIRECT_CALL_INCOMING to "direct_call_emergency_alert_two_beep",
        PttEvent.DIRECT_CALL_ACCEPTED to "tait_style_talk_permit_candidate",
        PttEvent.DIRECT_CALL_DECLINED to "direct_call_declined_candidate",
        PttEvent.DIRECT_CALL_NO_ANSWER to "direct_call_no_answer_candidate",
        PttEvent.DIRECT_CALL_PTT_DOWN to "direct_call_idle_warning_v1",
        PttEvent.DIRECT_CALL_PTT_UP to "nextel_style_direct_call_end_candidate",
        PttEvent.DIRECT_CALL_REMOTE_END to "tait_style_call_end_candidate",
        PttEvent.DIRECT_CALL_IDLE_WARNING to "tait_style_idle_warning_candidate",
        PttEvent.DIRECT_CALL_AUTO_END to "emergency_outgoing_end",
        PttEvent.DIRECT_CALL_ROOM_RELEASE to "emergency_outgoing_end",
    )

    /**
     * Returns null only for an event missing from the map. All 26 events are present, so every
     * current event gets a tone.
     */
    fun toneFor(event: PttEvent): String? = primaryToneByEvent[event]

    /**
     * Seven direct-call events play at full volume, and every other event plays at 0.7. For
     * example, DIRECT_CALL_ACCEPTED gives 1.0f, while DIRECT_CALL_INCOMING and RX_INCOMING give
     * 0.7f.
     */
    fun volumeFor(event: PttEvent): Float = when (event) {
        PttEvent.DIRECT_CALL_ACCEPTED,
        PttEvent.DIRECT_CALL_PTT_DOWN,
        PttEvent.DIRECT_CALL_PTT_UP,
        PttEvent.DIRECT_CALL_REMOTE_END,
        PttEvent.DIRECT_CALL_IDLE_WARNING,
        PttEvent.DIRECT_CALL_AUTO_END,
        PttEvent.DIRECT_CALL_ROOM_RELEASE,
        -> 1.0f
        else -> 0.7f
    }

    /**
     * Returns 1 for every event.
     */
    fun playCountFor(event: PttEvent): Int = when (event) {
        else -> 1
    }
}
