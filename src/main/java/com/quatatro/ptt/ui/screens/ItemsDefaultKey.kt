/*
 * Key function that ignores its argument and always returns null.
 */
package com.quatatro.ptt.ui.screens

private val ItemsDefaultKey: (Any?) -> Nothing? = { null }
