/*
 * Checks under Robolectric that resources resolve as the running code looks them up: formatted
 * strings come out with their arguments in place, and every tone name in PttToneCatalog names a
 * raw resource that both reflection on R.raw and the runtime lookup find.
 */
package com.quatatro.ptt

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quatatro.ptt.audio.PttToneCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkedResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun stringsResolveByTheCommittedIds() {
        assertEquals(BuildConfig.APPLICATION_ID, context.packageName)
        assertEquals("在线 3/7", context.getString(R.string.groups_online_count, 3, 7))
        assertEquals("频道 2", context.getString(R.string.groups_channel_no, 2))
    }

    @Test
    fun everyCatalogueToneIsFoundByNameAsThePlayerLooksItUp() {
        PttToneCatalog.PRIMARY_TONE_NAMES.forEach { name ->
            val id = context.resources.getIdentifier(name, "raw", context.packageName)
            // getIdentifier gives 0 for an unknown name and getField throws for a missing field,
            // so a catalogue name without a raw file fails here; the two ids must also agree.
            assertEquals(name, R.raw::class.java.getField(name).getInt(null), id)
            // Each tone file must hold more than 44 bytes, so an empty or near-empty file fails.
            context.resources.openRawResource(id).use { assertTrue(name, it.readBytes().size > 44) }
        }
    }
}
