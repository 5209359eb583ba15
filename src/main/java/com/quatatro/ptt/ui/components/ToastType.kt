/*
 * Enumerates three message kinds: success, error and info.
 */
package com.quatatro.ptt.ui.components

enum class ToastType {
    Success,
    Error,
    Info,
}
