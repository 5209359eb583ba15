/*
 * Display values for an app update prompt: texts, an optional primary label, a progress value, and
 * flags for the user choices allowed.
 */
package com.quatatro.ptt.ui.screens

data class AppUpdatePresentation(
    val title: String,
    val body: String,
    val primaryLabel: String?,
    val showProgress: Boolean,
    val progress: Float,
    val allowDismiss: Boolean,
    val allowSnooze: Boolean,
    val allowCancelDownload: Boolean,
    val allowBackgroundDownload: Boolean,
)
