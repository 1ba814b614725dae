/*
 * Callback object that calls setPostCardMenuOpen with its held menu state and true.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

private class OpenPostMenuAction(
    private val menuOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() = setPostCardMenuOpen(menuOpen, true)
}
