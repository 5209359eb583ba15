/*
 * Names the three color styles that Button maps to Material color pairs.
 */
package com.quatatro.ptt.ui.components

enum class ButtonVariant { Primary, Secondary, Ghost }
