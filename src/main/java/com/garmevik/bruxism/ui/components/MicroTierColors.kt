/*
 * Holds a tier card's container color and its main number color.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.ui.graphics.Color

data class MicroTierColors(val container: Color, val number: Color)
