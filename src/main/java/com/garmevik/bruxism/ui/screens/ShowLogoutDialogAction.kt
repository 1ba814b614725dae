/*
 * Sets the caller's logout-confirmation flag so that the owning screen shows that dialog.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

/** 打开"退出登录"确认弹窗 */
private class ShowLogoutDialogAction(
    private val showLogoutDialogState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showLogoutDialogState.value = true
    }
}
