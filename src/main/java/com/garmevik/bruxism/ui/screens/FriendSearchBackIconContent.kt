/*
 * Wraps the compact back icon as an invokable composable that forwards its click to the given
 * callback.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.Composable
import com.garmevik.bruxism.ui.components.CompactBackIcon

internal class FriendSearchBackIconContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        CompactBackIcon(onClick = onBack)
    }
}
