/*
 * Dismisses the post-delete confirmation by setting its flag to false.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

private class PigeonDetailHideDeleteConfirmAction(
    private val deletePostConfirm: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        deletePostConfirm.value = false
    }
}
