/*
 * Save-button handler for the nickname: it trims the input, ignores blank names, marks busy, then
 * runs saveNickname in the given scope, which clears busy when done.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.BruxismViewModel
import com.garmevik.bruxism.api.AuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class NicknameSaveClick(
    private val scope: CoroutineScope,
    private val nicknameInputState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val viewModel: BruxismViewModel,
    private val context: Context,
    private val sessionState: MutableState<AuthManager.UserSession?>,
    private val editingNicknameState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val name = nicknameInputValue(nicknameInputState).trim()
        // Whitespace-only input such as "  " trims to empty and returns before busy is set.
        if (name.isBlank()) return
        setBusy(busyState, true)
        scope.launch {
            saveNickname(viewModel, name, context, sessionState, editingNicknameState, busyState)
        }
    }
}
