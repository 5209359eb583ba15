package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.SectionTitleItem(section: B093ChannelSection) {
    // Needs LazyItemScope, so it can only be emitted as lazy-list item content.
    B093SectionTitle(title = section.title)
}
