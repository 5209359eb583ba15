package com.quatatro.ptt.ui.screens

import android.app.Activity

/**
 * Predicate that keeps only [Activity] instances, e.g. when walking a chain of contexts.
 */
object ActivityFilter : (Any?) -> Boolean {
    /**
     * Subclasses of Activity match too; null never matches.
     */
    override fun invoke(value: Any?): Boolean = value is Activity
}
