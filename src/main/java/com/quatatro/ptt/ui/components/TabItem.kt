package com.quatatro.ptt.ui.components

/**
 * One tab of Tabs: the key reported on selection and the label shown.
 */
data class TabItem(val key: String, val label: String)
