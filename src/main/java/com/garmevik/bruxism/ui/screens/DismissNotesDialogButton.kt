/*
 * Cancel button of the disable-notes dialog; clicking runs DismissNotesDialogButtonAction, which
 * sets the dialog flag false without touching the view model.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DismissNotesDialogButton(
    private val showDisableNotesDialog: MutableState<Boolean>
) {
  @Composable
  operator fun invoke() {
    // Keyed on the flag, so the same handler survives recompositions.
    TextButton(onClick = remember(showDisableNotesDialog) {
      DismissNotesDialogButtonAction(showDisableNotesDialog) }) {
      Text("取消")
    }
  }
}
