/*
 * Lists the four destructive actions that can be held as pending.
 */
package com.quatatro.ptt.ui.screens

enum class PendingDangerAction { EXIT_TALK, LEAVE_CHANNEL, DISSOLVE_CHANNEL, LOGOUT }
