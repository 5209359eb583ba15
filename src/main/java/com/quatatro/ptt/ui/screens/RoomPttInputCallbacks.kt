/*
 * Pairs the two handlers a PTT button needs: one for press and one for release.
 */
package com.quatatro.ptt.ui.screens

data class RoomPttInputCallbacks(
    val onPress: () -> Unit,
    val onRelease: () -> Unit
)
