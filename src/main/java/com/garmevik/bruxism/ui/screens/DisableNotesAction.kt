/*
 * Confirm handler for the disable-notes dialog: it first sets the dialog flag false, then calls
 * disableNightNotesUpload on the view model.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.BruxismViewModel
import kotlin.Function0

internal class DisableNotesAction(
    private val viewModel: BruxismViewModel,
    private val showDisableNotesDialog: MutableState<Boolean>
) : Function0<Unit> {
  public override fun invoke(): Unit {
    setShowDisableNotesDialog(showDisableNotesDialog, false)
    viewModel.disableNightNotesUpload()
  }
}
