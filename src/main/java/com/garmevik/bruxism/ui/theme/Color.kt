/*
 * Named colours in ARGB hex, which the light and dark schemes in the theme assign to Material
 * roles.
 */
package com.garmevik.bruxism.ui.theme

import androidx.compose.ui.graphics.Color

val ToothPink = Color(0xFFFF80AB)
val ToothPinkDark = Color(0xFFF06292)
val ToothPinkLight = Color(0xFFFCE4EC)
val ToothRose = Color(0xFFFFAB91)
val ToothAccentWarm = Color(0xFFFFCCBC)
val ToothGreen = Color(0xFF66BB6A)
val ToothOrange = Color(0xFFFFA726)
val ToothRed = Color(0xFFEF5350)

/**
 * These backgrounds have an alpha byte below FF, so whatever is drawn behind them shows through.
 */
val WarmBgTrans = Color(0x8AFFF5F5)
val WarmCardTrans = Color(0x9CFFF0F3)
val SurfaceDarkBg = Color(0x8A2D1B1B)
val CardDarkBg = Color(0x9C3D2525)
val CardLightBg = Color(0x9CFFFFFF)
val TextDark = Color(0xFF4A2020)
