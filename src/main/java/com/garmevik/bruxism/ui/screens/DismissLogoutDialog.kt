/*
 * Callable that dismisses the logout dialog by writing false into the shared show-dialog state.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

private class DismissLogoutDialog(
    private val showLogoutDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowLogoutDialog(showLogoutDialogState, false)
    }
}
