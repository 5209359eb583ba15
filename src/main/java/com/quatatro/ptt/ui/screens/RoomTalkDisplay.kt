/*
 * An immutable title and subtitle pair, with value equality and copy.
 */
package com.quatatro.ptt.ui.screens

data class RoomTalkDisplay(
    val title: String,
    val subtitle: String
)
