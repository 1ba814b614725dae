/*
 * Sets the shared show-login flag to true when invoked, as a no-argument callback.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowLoginAction(
    private val showLogin: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = setShowLogin(showLogin, true)
}
