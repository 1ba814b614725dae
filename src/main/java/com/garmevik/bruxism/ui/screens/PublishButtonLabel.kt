/*
 * Renders the publish button's content, choosing between two views on each composition. While the
 * shared publishing flag, read through isPublishing, is set, it shows a small 22dp spinner in the
 * on-primary color. Otherwise it shows the bold, widely spaced label.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds only the state reference, so the label recomposes whenever that flag changes.
 */
private class PublishButtonLabel(
    private val publishing: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        if (isPublishing(publishing)) CircularProgressIndicator(Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
        else Text("发 布", fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
    }
}
