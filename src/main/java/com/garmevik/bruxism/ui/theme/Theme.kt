/*
 * Builds the Material 3 theme that wraps the app's composables. It chooses between two fixed
 * schemes built from the shared palette and the system's dynamic colours, and uses default
 * typography.
 */
package com.garmevik.bruxism.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Roles not given here, and in the dark scheme below, keep the library's default values. Surface
 * uses a translucent colour, so surfaces do not fully hide what lies beneath them.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = ToothPink, onPrimary = CardLightBg,
    primaryContainer = ToothPinkLight,
    secondary = ToothRose, tertiary = ToothGreen,
    surface = WarmBgTrans, onSurface = TextDark,
    surfaceVariant = WarmCardTrans, error = ToothRed
)

private val DarkColors: ColorScheme = darkColorScheme(
    primary = ToothPinkLight, onPrimary = TextDark,
    primaryContainer = ToothPinkDark,
    secondary = ToothRose, tertiary = ToothGreen,
    surface = SurfaceDarkBg, onSurface = CardLightBg,
    surfaceVariant = CardDarkBg, error = ToothRed
)

@Composable
fun GARMEVIKTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Dynamic colour wins only when it is requested and the device runs Android 12 (S) or later.
    // Otherwise darkTheme picks the fixed scheme. With the defaults, dynamicColor is false, so a
    // dark system setting gives DarkColors.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }

    MaterialTheme(colorScheme = colorScheme, typography = Typography(), content = content)
}
