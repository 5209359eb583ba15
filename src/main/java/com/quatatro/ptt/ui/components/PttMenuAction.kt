package com.quatatro.ptt.ui.components

/**
 * Actions offered by the PTT button menu.
 */
enum class PttMenuAction { CLEAR_OVERRIDE, SHARE_LOCATION, ADD_FAVORITE, SET_DEFAULT, MANAGE_CHANNEL, MARK_READ }
