/*
 * Starts PttService through Robolectric with the boolean extras it reads. It checks which
 * foreground service types the service runs with and whether it later stops itself. A start with
 * the drive-mode extra holds the microphone, and turning drive mode on adds playback. The wake
 * keep-alive extra alone gives playback only. With no listening lease in the process, a wake start
 * stops itself after a while unless a room start arrives first.
 */
package com.quatatro.ptt.service

import android.content.Intent
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start decision for the extras the manager and the wake push send (no lease in this process). */
@RunWith(RobolectricTestRunner::class)
class PttServiceTest {
    /**
     * Service types are bit flags, so or joins them into the mask a room start ends with once
     * playback has been added.
     */
    private val micAndPlayback = FOREGROUND_SERVICE_TYPE_MICROPHONE or FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK

    private fun intent(extra: String? = null, value: Boolean = true) =
        Intent().apply { extra?.let { putExtra(it, value) } }

    private fun start(intent: Intent) = Robolectric.buildService(PttService::class.java, intent).create().startCommand(0, 1)

    /**
     * Moves the main looper's clock forward by the given seconds and runs every task due in that
     * time.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The lease check reads the token store off the main thread, so a tick may take real time. */
    private fun idleUntil(done: () -> Boolean) = repeat(100) { if (!done()) { Thread.sleep(20); idle(1) } }

    @Test
    fun roomStartHoldsTheMicrophoneAndDriveModeListeningAddsPlaybackThatLaterStartsKeep() {
        val room = start(intent(PttService.EXTRA_DRIVE_MODE_LISTENING, false))
        assertEquals(FOREGROUND_SERVICE_TYPE_MICROPHONE, room.get().foregroundServiceType)

        room.withIntent(intent(PttService.EXTRA_DRIVE_MODE_LISTENING)).startCommand(0, 2)
        assertEquals(micAndPlayback, room.get().foregroundServiceType)
        // Turning drive-mode listening off again keeps the playback type.
        room.withIntent(intent(PttService.EXTRA_DRIVE_MODE_LISTENING, false)).startCommand(0, 3)
        assertEquals(micAndPlayback, room.get().foregroundServiceType)

        idle(60)
        assertFalse(shadowOf(room.get()).isStoppedBySelf)
    }

    @Test
    fun wakeStartOnlyPlaysAndStopsOnTheSecondTickWithoutAValidLeaseUnlessARoomStartTakesOver() {
        val wake = start(intent(PttService.EXTRA_WAKE_KEEPALIVE))
        assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, wake.get().foregroundServiceType)
        idle(10)
        assertFalse(shadowOf(wake.get()).isStoppedBySelf)
        idleUntil { shadowOf(wake.get()).isStoppedBySelf }
        assertTrue(shadowOf(wake.get()).isStoppedBySelf)

        val takenOver = start(intent(PttService.EXTRA_WAKE_KEEPALIVE))
        // The room start arrives before the wake start's self-stop, so the service keeps running
        // with both types.
        takenOver.withIntent(intent(PttService.EXTRA_DRIVE_MODE_LISTENING, false)).startCommand(0, 2)
        assertEquals(micAndPlayback, takenOver.get().foregroundServiceType)
        idle(60)
        assertFalse(shadowOf(takenOver.get()).isStoppedBySelf)
    }
}
