/*
 * Clears any previously typed confirmation text before showing the delete-account dialog, so each
 * opening starts with an empty field.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class ResetDeleteAccountDialog(
    private val deleteConfirmText: MutableState<String>,
    private val showDeleteAccountDialog: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
            deleteConfirmText.value = ""
            showDeleteAccountDialog.value = true
    }

}
