/*
 * Closes the permission reason dialog by setting its visibility state to false.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissPermReason(
    private val showPermReasonDialog: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        setShowPermReasonDialog(showPermReasonDialog, false)
    }
}
