/*
 * Places a measured child so that its top-left lands on the wall rectangle, with the position
 * taken relative to the bar's own top-left.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.Placeable
import kotlin.math.roundToInt

private class PlaceWallBar(private val placeable: androidx.compose.ui.layout.Placeable, private val wallRect: MutableState<Rect>, private val barTopLeft: MutableState<Offset>) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(layout: Placeable.PlacementScope) {
        // Both states are read at placement time and rounded to whole pixels, e.g. wall left 120.4
        // minus bar x 20.0 gives an x offset of 100.
        with(layout) { placeable.place(
            (wallRect.value.left - barTopLeft.value.x).roundToInt(),
            (wallRect.value.top - barTopLeft.value.y).roundToInt()
        ) }
    }
}
