package com.quatatro.ptt.testing

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import com.quatatro.ptt.MainActivity
import com.quatatro.ptt.data.TokenStore_Factory
import com.quatatro.ptt.data.runtime.BackgroundListeningLeaseStore_Factory
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Drives MainActivity as a user would, through the semantics of its Compose windows (the screen
 * and any dialog), with the app's own dispatchers: the compose test rule's clock and effect
 * dispatcher are not used, so the activity runs as the host runs it.
 */
class AppDriver(intent: Intent? = null) : AutoCloseable {
    private val roots = mutableListOf<ViewRootForTest>()
    val controller: ActivityController<MainActivity>

    init {
        // The session's DataStore is a process-wide instance, so an earlier test's sign-in would
        // still be in it: each launch starts signed out, as a fresh install does.
        val app = RuntimeEnvironment.getApplication()
        runBlocking { TokenStore_Factory.newInstance(app, BackgroundListeningLeaseStore_Factory.newInstance(app)).clear() }
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Frames come one display interval apart, so idling the looper never runs an endless
        // animation's next frame.
        ShadowChoreographer.reset()
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    val activity: MainActivity get() = controller.get()

    private fun nodes(): List<Pair<ViewRootForTest, SemanticsNode>> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { root ->
            fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
            walk(root.semanticsOwner.rootSemanticsNode).map { root to it }
        }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text, config.getOrNull(SemanticsProperties.TestTag))

    fun texts(): List<String> = nodes().flatMap { it.second.labels() }

    /** Runs the main looper until a node labelled [label] (or, not [exact], with it in a label) shows. */
    fun find(label: String, clickable: Boolean = false, exact: Boolean = true): Pair<ViewRootForTest, SemanticsNode> {
        var found: Pair<ViewRootForTest, SemanticsNode>? = null
        try {
            await {
                found = nodes().lastOrNull { (_, node) ->
                    node.labels().any { it == label || !exact && label in it } && (!clickable || SemanticsActions.OnClick in node.config)
                }
                found != null
            }
        } catch (e: IllegalStateException) {
            throw AssertionError("no \"$label\" on screen; it shows ${texts()}", e)
        }
        return found!!
    }

    fun isOn(label: String) = find(label).second.config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On

    fun click(label: String) {
        find(label, clickable = true).second.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    fun type(label: String, text: String) {
        find(label).second.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle()
    }

    /** Puts a finger down on the node labelled [label] (press) or lifts it (release). */
    fun touch(label: String, action: Int) {
        val (root, node) = find(label)
        val center = node.boundsInRoot.center
        val now = SystemClock.uptimeMillis()
        root.view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, center.x, center.y, 0))
        settle()
    }

    /**
     * Runs the main looper for [ms] of real time, moving its clock on with the real one, so
     * endless animations cannot hold it and delays end as they would on a device.
     */
    fun settle(ms: Long = 100) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < end) {
            if (looper.isIdle) {
                Thread.sleep(2)
                ShadowSystemClock.advanceBy(Duration.ofMillis(2))
            } else {
                looper.runOneTask()
            }
        }
    }

    /** Runs the main looper until [done] holds; fails after [timeoutMs]. */
    fun await(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
            settle(10)
        }
    }

    /**
     * Ends the activity and lets its last frame run: the main thread's Compose dispatcher outlives
     * a test, and a frame left pending would hold the next test's frames back.
     */
    override fun close() {
        controller.pause().stop().destroy()
        settle(200)
    }
}
