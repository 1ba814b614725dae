/*
 * Draws the contents of the recheck button inside a row, switching between a spinner with an
 * in-progress label and a refresh icon with the retest label.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmevik.bruxism.AppState

@Composable
internal fun RowScope.RecheckButtonContent(state: androidx.compose.runtime.State<AppState>) {
    // Reads isAnalyzing from the state, so the content recomposes and swaps whenever analysis
    // starts or ends.
    if (state.value.isAnalyzing) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(6.dp))
        Text("检测中", fontSize = 12.sp)
    } else {
        // The idle branch mirrors the busy one with a 16 dp graphic and a 6 dp gap; only the
        // graphic, label text and font size differ.
        Icon(
            Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text("复测", fontSize = 13.sp)
    }
}
