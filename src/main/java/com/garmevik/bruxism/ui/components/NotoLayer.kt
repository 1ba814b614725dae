/*
 * Pairs a built Path with the Brush that fills it.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path

class NotoLayer(val path: Path, val brush: Brush)
