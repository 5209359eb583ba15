/*
 * Delivers FCM data messages to PttFcmMessagingService as an Intent with the MESSAGING_EVENT
 * action, building, creating and starting the service once per delivery. One test checks the
 * notification a join request posts and what tapping it opens. The other checks that a
 * WAKE_KEEPALIVE push starts PttService only once a background listening lease has been armed.
 */
package com.quatatro.ptt.push

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.quatatro.ptt.MainActivity
import com.quatatro.ptt.data.runtime.BackgroundListeningLeaseStore
import com.quatatro.ptt.service.PttService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A push as FCM delivers it: an Intent to the app's messaging service. */
@RunWith(RobolectricTestRunner::class)
class PushMessagingTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    private fun deliver(vararg data: Pair<String, String>) {
        // Each pair becomes a string extra, the form in which FCM data payloads reach the
        // messaging service.
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").apply { data.forEach { (k, v) -> putExtra(k, v) } }
        Robolectric.buildService(PttFcmMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun joinRequestPostsNotificationThatOpensTheGroupsRequests() {
        // The permission is granted first so that posting is not blocked by it.
        shadowOf(app as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        deliver("type" to "join_request", "groupId" to "g1")
        val manager = app.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("freetalker_team_events", posted.channelId)
        assertEquals("新的频道加入申请", shadowOf(posted).contentTitle)
        // savedIntent is the Intent inside the notification's PendingIntent. A tap must open
        // MainActivity with the push type and group id as extras.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("JOIN_REQUEST", tap.getStringExtra("push_type"))
        assertEquals("g1", tap.getStringExtra("push_group_id"))
    }

    @Test
    fun wakeKeepAliveStartsListeningOnlyWhileALeaseIsDesired() {
        deliver("type" to "WAKE_KEEPALIVE")
        // With no lease armed, the push starts no service at all.
        assertNull(shadowOf(app as android.app.Application).nextStartedService)

        BackgroundListeningLeaseStore(app).arm("user", "session", "group")
        deliver("type" to "WAKE_KEEPALIVE")
        val started = shadowOf(app as android.app.Application).nextStartedService
        assertEquals(PttService::class.java.name, started.component?.className)
        assertEquals(true, started.getBooleanExtra("com.quatatro.ptt.extra.WAKE_KEEPALIVE", false))
    }
}
