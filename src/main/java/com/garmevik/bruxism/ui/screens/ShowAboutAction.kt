/*
 * No-argument callback that passes the about-dialog flag and true to setShowAboutDialog.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowAboutAction(
    private val showAboutDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowAboutDialog(showAboutDialog, true)
    }
}
