/*
 * Closes the silent-permission dialog by clearing its visibility state; nothing else changes.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissPermSilent(
    private val showPermSilentDialog: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        setShowPermSilentDialog(showPermSilentDialog, false)
    }
}
