/*
 * Starts nickname editing when invoked, and can be passed wherever a no-argument callback is
 * expected.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

import com.garmevik.bruxism.api.AuthManager

internal class EditNicknameAction(
    private val session: AuthManager.UserSession,
    private val nicknameInput: MutableState<String>,
    private val editingNickname: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The input is seeded before the flag is set, so the editor opens showing the session's
        // current nickname.
        setNicknameInput(nicknameInput, (session.nickname))
        setEditingNickname(editingNickname, true)
    }
}
