/*
 * Callback object that calls setPostCardMenuOpen with its held menu state and false.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

private class ClosePostMenuAction(
    private val menuOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() = setPostCardMenuOpen(menuOpen, false)
}
