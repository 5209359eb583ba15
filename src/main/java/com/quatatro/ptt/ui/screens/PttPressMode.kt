/*
 * Lists the two press modes; the preference store treats HOLD as its default.
 */
package com.quatatro.ptt.ui.screens

enum class PttPressMode { HOLD, TOGGLE }
