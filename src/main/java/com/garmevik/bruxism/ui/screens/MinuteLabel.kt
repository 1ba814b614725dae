/*
 * Shows the minute count fixed at construction as 12sp text followed by a unit word, so 15 gives
 * "15 分钟".
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class MinuteLabel(
    private val minutes: Int,
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("$minutes 分钟", fontSize = 12.sp)
    }
}
