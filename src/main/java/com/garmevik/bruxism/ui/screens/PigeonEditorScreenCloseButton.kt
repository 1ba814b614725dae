/*
 * Renders a white close icon button that calls onClose when tapped and is disabled whenever
 * readPublishing returns true for publishingState.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class PigeonEditorScreenCloseButton(
    private val onClose: () -> Unit,
    private val publishingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Enablement is taken from readPublishing each time this composes, so a true result blocks
        // closing.
        IconButton(onClick = onClose, enabled = !readPublishing(publishingState)) {
            Icon(Icons.Filled.Close, "关闭", tint = Color.White)
        }
    }
}
