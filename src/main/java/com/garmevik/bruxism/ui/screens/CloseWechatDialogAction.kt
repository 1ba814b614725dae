/*
 * Callable that closes the WeChat dialog by writing false into its shared show flag on invoke.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

private class CloseWechatDialogAction(
    private val showWechatDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowWechatDialog(showWechatDialogState, false)
    }
}
