/*
 * Holds a group id and name with how the channel was obtained.
 */
package com.quatatro.ptt.ui.screens

data class PendingChannelSwitch(
    val groupId: String,
    val name: String,
    val action: PendingChannelAction,
)
