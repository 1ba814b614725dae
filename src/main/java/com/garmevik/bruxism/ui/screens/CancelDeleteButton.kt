/*
 * Cancel button for the delete-account dialog: clicking runs HideDeleteDialogAction to set the
 * dialog flag false, and the button stays disabled while isDeletingAccount reports true.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CancelDeleteButton(
    private val showDeleteAccountDialog: MutableState<Boolean>,
    private val deletingAccount: MutableState<Boolean>
) {
  @Composable
  operator fun invoke() {
    // remember keyed on the flag object reuses one click handler across recompositions.
    TextButton(onClick = remember(showDeleteAccountDialog) {
      HideDeleteDialogAction(showDeleteAccountDialog) }, enabled =
        !isDeletingAccount(deletingAccount)) {
      Text("取消")
    }
  }
}
