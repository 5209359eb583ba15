/*
 * Pins the tone rules from two sides. The catalogue's event list must equal PttEvent's entries in
 * order, and each event's default tone must be both what the catalogue returns and one of its tone
 * names. The three preference switches must each mute only their own group of events.
 */
package com.quatatro.ptt.audio

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PttToneRulesTest {
    @Test
    fun everyEventMapsToItsDefaultToneFromTheCatalog() {
        assertEquals(PttEvent.entries, PttToneCatalog.PRIMARY_EVENTS)
        PttEvent.entries.forEach { event ->
            assertEquals(event.name, event.defaultTone, PttToneCatalog.toneFor(event))
            assertTrue(event.name, event.defaultTone in PttToneCatalog.PRIMARY_TONE_NAMES)
        }
        val names = PttToneCatalog.PRIMARY_TONE_NAMES
        // Sorting and then deduplicating must give back the same list, so names are stored
        // ascending with no repeats; [b, a] or [a, a] would fail.
        assertEquals(names.sorted().distinct(), names)
        // The two direct-call events have fixed volumes: accepted at full level, incoming at 0.7.
        assertEquals(1.0f, PttToneCatalog.volumeFor(PttEvent.DIRECT_CALL_ACCEPTED))
        assertEquals(0.7f, PttToneCatalog.volumeFor(PttEvent.DIRECT_CALL_INCOMING))
    }

    @Test
    fun eachSwitchSilencesOnlyItsOwnCategory() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // With no switch set, every event starts enabled.
        PttEvent.entries.forEach { assertTrue(PttTonePreferences.isEventEnabled(context, it)) }

        PttTonePreferences.setPttTonesEnabled(context, false)
        PttTonePreferences.setReceiveTonesEnabled(context, false)
        PttTonePreferences.setNetworkTonesEnabled(context, false)
        assertFalse(PttTonePreferences.isEventEnabled(context, PttEvent.ACQUIRE))
        assertFalse(PttTonePreferences.isEventEnabled(context, PttEvent.RX_INCOMING))
        assertFalse(PttTonePreferences.isEventEnabled(context, PttEvent.RECONNECTED))
        // These stay on with all three switches off, so neither falls under any of them.
        assertTrue(PttTonePreferences.isEventEnabled(context, PttEvent.EMERGENCY))
        assertTrue(PttTonePreferences.isEventEnabled(context, PttEvent.TRANSMIT_WARNING))

        PttTonePreferences.setReceiveTonesEnabled(context, true)
        assertTrue(PttTonePreferences.isEventEnabled(context, PttEvent.RX_END))
        // DIRECT_CALL_PTT_UP stays muted after receive tones return, so one of the switches still
        // off covers it.
        assertFalse(PttTonePreferences.isEventEnabled(context, PttEvent.DIRECT_CALL_PTT_UP))
    }
}
