/*
 * Nickname input handler that stores new text only up to 30 characters; longer edits are dropped
 * and the old value stays.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

private class NicknameLimitFilter(
    private val nicknameInputState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(newNickname: String) {
        if (newNickname.length <= 30) setNicknameInput(nicknameInputState, newNickname)
    }
}
