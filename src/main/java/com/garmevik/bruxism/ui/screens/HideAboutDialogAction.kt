/*
 * Closes the about dialog, when invoked as a callback, by setting its shared visibility state to
 * false.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class HideAboutDialogAction(
    private val showAboutDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAboutDialog.value = false
    }
}
