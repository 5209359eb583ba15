package com.quatatro.ptt.ui.components

import androidx.compose.foundation.layout.PaddingValues
import com.quatatro.ptt.ui.theme.AppSpacing

/**
 * Card internal padding options
 *
 * - Sm: space3
 * - Md: space4
 * - Lg: space6
 */
enum class CardPadding(val value: PaddingValues) {
    /**
     * Each option pads all four sides equally with one spacing token.
     */
    Sm(PaddingValues(AppSpacing.space3)),
    Md(PaddingValues(AppSpacing.space4)),
    Lg(PaddingValues(AppSpacing.space6))
}
