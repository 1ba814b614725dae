/*
 * Composable content that draws a CompactBackIcon, which calls the supplied onBack callback when
 * clicked.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.Composable
import com.garmevik.bruxism.ui.components.CompactBackIcon

internal class SettingsBackIconContent(
    private val onBack: () -> Unit,
) {

    @Composable
    internal operator fun invoke() {
        CompactBackIcon(onClick = onBack)
    }

}
