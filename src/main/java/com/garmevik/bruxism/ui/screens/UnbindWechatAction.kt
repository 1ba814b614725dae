/*
 * Callable that forwards all six captured values, the scope, context and state holders, to
 * unbindWechat on invoke, so an unbind can be passed where a no-argument action is expected.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class UnbindWechatAction(
    private val scope: CoroutineScope,
    private val wxBusyState: MutableState<Boolean>,
    private val context: Context,
    private val showWechatDialogState: MutableState<Boolean>,
    private val wxBoundState: MutableState<Boolean>,
    private val wxNicknameState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        unbindWechat(scope, wxBusyState, context, showWechatDialogState, wxBoundState, wxNicknameState)
    }
}
