package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

private class DismissPermSilent(
    private val showPermSilentDialog: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Closes the dialog without opening the app settings screen.
        setShowPermSilentDialog(showPermSilentDialog, false)
    }
}
