package com.quatatro.ptt.support

/**
 * Tracks whether any local FreeTalker Activity is currently visible.
 *
 * The flag is process-wide (a single static) rather than tied to the Activity
 * lifecycle so any code path can read it without needing a reference to the
 * Activity instance.
 */
object AppForegroundState {
    /**
     * Volatile so a write on one thread is seen by reads on other threads.
     */
    @Volatile
    var isForeground: Boolean = false
}
