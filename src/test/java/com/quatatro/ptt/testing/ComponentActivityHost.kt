package com.quatatro.ptt.testing

import android.content.ComponentName
import androidx.activity.ComponentActivity
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's manifest declares no ComponentActivity, which createComposeRule starts; this registers
 * it with Robolectric's package manager first (use with a lower rule order than the compose rule).
 */
class ComponentActivityHost : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}
