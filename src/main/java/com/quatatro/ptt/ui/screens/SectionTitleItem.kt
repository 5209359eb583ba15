/*
 * Renders a channel section's title as a lazy-list item through SectionTitle.
 */
package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.SectionTitleItem(section: ChannelSection) {
    SectionTitle(title = section.title)
}
