/*
 * Confirm button for the delete-account dialog, driven by the text typed in DeleteConfirmColumn
 * and by the deletingAccount flag. Its click builds a DeleteAccountAction from the view model, the
 * context and all three MutableStates. While isDeletingAccount reports true, the button is
 * disabled and its label becomes a spinner plus progress text.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garmevik.bruxism.BruxismViewModel

internal class DeleteAccountButton(
    private val deleteConfirmText: MutableState<String>,
    private val deletingAccount: MutableState<Boolean>,
    private val viewModel: BruxismViewModel,
    private val context: Context,
    private val showDeleteAccountDialog: MutableState<Boolean>
) {
  @Composable
  operator fun invoke() {
    // Enabled only once the user has typed the confirmation word and no deletion is running
    TextButton(onClick = { DeleteAccountAction(viewModel, deletingAccount, context,
    showDeleteAccountDialog, deleteConfirmText) }, enabled = (deleteConfirmTextValue(deleteConfirmText)
        .trim() == "注销") && !isDeletingAccount(deletingAccount)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // The 16 dp spinner and 6 dp gap appear only during deletion; otherwise the Row holds just
        // the label.
        if (isDeletingAccount(deletingAccount)) {
          CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
          Spacer(modifier = Modifier.width(6.dp))
        }
        Text(text = if (isDeletingAccount(deletingAccount)) "注销中…" else "确认注销")
      }
    }
  }
}
