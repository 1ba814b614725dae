/*
 * Callable that ends nickname editing by passing false to setEditingNickname for the shared
 * editing flag.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

private class CancelNicknameEdit(
    private val editingNicknameState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setEditingNickname(editingNicknameState, false)
    }
}
