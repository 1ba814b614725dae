/*
 * Wraps a back callback as a function object that draws the compact back icon.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.Composable

import com.garmevik.bruxism.ui.components.CompactBackIcon

private class BackIconContent(private val onBack: () -> Unit) {
        @Composable
        operator fun invoke() {
            // onBack runs unchanged on each click.
            CompactBackIcon(onClick = onBack)
        }
    }
