/*
 * Closes the delete dialog only when no deletion is in progress.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 删除账号弹窗的关闭回调
 */
internal fun DeleteDialogDismiss(
    deletingAccount: MutableState<Boolean>,
    showDeleteAccountDialog: MutableState<Boolean>,
) {
    // While deleting, dismissal is ignored.
    if (!deletingAccount.value) {
        showDeleteAccountDialog.value = false
    }
}
