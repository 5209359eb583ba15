/*
 * Holds how many room members are online out of the room's total.
 */
package com.quatatro.ptt.ui.screens

data class RoomPresenceCounts(val online: Int, val total: Int)
