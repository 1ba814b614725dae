/*
 * Confirm button of the disable-notes dialog; its click handler is a DisableNotesAction over the
 * view model and dialog flag, created on each recomposition because it is not remembered.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.BruxismViewModel

internal class DisableNotesButton(
    private val viewModel: BruxismViewModel,
    private val showDisableNotesDialog: MutableState<Boolean>
) {
  @Composable
  operator fun invoke() {
    TextButton(onClick = DisableNotesAction(viewModel, showDisableNotesDialog)) {
      Text("确认关闭")
    }
  }
}
