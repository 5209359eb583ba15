/*
 * Builds the app's Compose theme by choosing a light or dark AppColors palette and publishing it
 * two ways: raw, through LocalAppColors, and mapped onto Material 3 color roles. AppTheme is the
 * entry point, so content inside it can read MaterialTheme or LocalAppColors and get colors from
 * the same palette, plus a typography that changes only the font family.
 */
package com.quatatro.ptt.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Code read outside any AppTheme gets the light palette; being static, a new provided value
 * recomposes the whole subtree instead of tracking individual reads.
 */
val LocalAppColors = staticCompositionLocalOf { AppColors.light }

/**
 * Default Material 3 styles, the sole source of sizes, weights and line heights below.
 */
private val instrumentTypography = Typography()

/**
 * All fifteen styles keep their default metrics; only fontFamily is swapped to AppFontFamily.ui.
 */
val ProfessionalTypography = Typography(
    displayLarge = instrumentTypography.displayLarge.copy(fontFamily = AppFontFamily.ui),
    displayMedium = instrumentTypography.displayMedium.copy(fontFamily = AppFontFamily.ui),
    displaySmall = instrumentTypography.displaySmall.copy(fontFamily = AppFontFamily.ui),
    headlineLarge = instrumentTypography.headlineLarge.copy(fontFamily = AppFontFamily.ui),
    headlineMedium = instrumentTypography.headlineMedium.copy(fontFamily = AppFontFamily.ui),
    headlineSmall = instrumentTypography.headlineSmall.copy(fontFamily = AppFontFamily.ui),
    titleLarge = instrumentTypography.titleLarge.copy(fontFamily = AppFontFamily.ui),
    titleMedium = instrumentTypography.titleMedium.copy(fontFamily = AppFontFamily.ui),
    titleSmall = instrumentTypography.titleSmall.copy(fontFamily = AppFontFamily.ui),
    bodyLarge = instrumentTypography.bodyLarge.copy(fontFamily = AppFontFamily.ui),
    bodyMedium = instrumentTypography.bodyMedium.copy(fontFamily = AppFontFamily.ui),
    bodySmall = instrumentTypography.bodySmall.copy(fontFamily = AppFontFamily.ui),
    labelLarge = instrumentTypography.labelLarge.copy(fontFamily = AppFontFamily.ui),
    labelMedium = instrumentTypography.labelMedium.copy(fontFamily = AppFontFamily.ui),
    labelSmall = instrumentTypography.labelSmall.copy(fontFamily = AppFontFamily.ui)
)

// Maps the app palette onto Material 3 roles; unset roles keep Material defaults.
private fun m3ColorScheme(c: AppColors, dark: Boolean): ColorScheme = if (dark) {
    // The roles match the light branch; dark only changes the Material defaults for roles left
    // unset, and the on-colors reuse bgPrimary for text over accent, status and error fills.
    darkColorScheme(
        primary = c.accent, onPrimary = c.bgPrimary,
        secondary = c.statusOnline, onSecondary = c.bgPrimary,
        background = c.bgPrimary, onBackground = c.textPrimary,
        surface = c.bgSecondary, onSurface = c.textPrimary,
        surfaceVariant = c.bgTertiary, onSurfaceVariant = c.textSecondary,
        error = c.statusError, onError = c.bgPrimary,
        outline = c.border
    )
} else {
    // Keep this role list in step with the dark branch.
    lightColorScheme(
        primary = c.accent, onPrimary = c.bgPrimary,
        secondary = c.statusOnline, onSecondary = c.bgPrimary,
        background = c.bgPrimary, onBackground = c.textPrimary,
        surface = c.bgSecondary, onSurface = c.textPrimary,
        surfaceVariant = c.bgTertiary, onSurfaceVariant = c.textSecondary,
        error = c.statusError, onError = c.bgPrimary,
        outline = c.border
    )
}

@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // One palette feeds both providers below, so the two color sources cannot disagree.
    val appColors = if (darkTheme) AppColors.dark else AppColors.light

    // The provider wraps MaterialTheme so content sees both the local palette and the Material
    // scheme.
    CompositionLocalProvider(LocalAppColors provides appColors) {
        MaterialTheme(
            colorScheme = m3ColorScheme(appColors, darkTheme),
            typography = ProfessionalTypography,
            content = content
        )
    }
}
