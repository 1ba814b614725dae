/*
 * Starts account deletion through the view model, marking it busy until the callback returns.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.BruxismViewModel

/**
 * 删除账号弹窗的删除回调
 */
internal fun DeleteAccountAction(
    viewModel: BruxismViewModel,
    deletingAccount: MutableState<Boolean>,
    context: Context,
    showDeleteAccountDialog: MutableState<Boolean>,
    deleteConfirmText: MutableState<String>,
) {
    deletingAccount.value = true
    // The `ok` flag is ignored, so both outcomes reset state, close the dialog, clear the typed
    // confirmation and toast the message.
    viewModel.deleteAccount { ok, msg ->
        deletingAccount.value = false
        showDeleteAccountDialog.value = false
        deleteConfirmText.value = ""
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
