/*
 * Marks whether a pending channel switch came from creating or joining.
 */
package com.quatatro.ptt.ui.screens

enum class PendingChannelAction { CREATED, JOINED }
