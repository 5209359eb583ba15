/*
 * Holds one join request: its id, the user name and an already formatted request time.
 */
package com.quatatro.ptt.ui.share

data class JoinRequestItem(
    val id: String,
    val userName: String,
    val requestedAtText: String
)
