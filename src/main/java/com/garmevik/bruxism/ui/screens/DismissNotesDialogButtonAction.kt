/*
 * Click handler for DismissNotesDialogButton: it passes the dialog flag and false to
 * setShowDisableNotesDialog and does nothing else.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Function0

internal class DismissNotesDialogButtonAction(
    private val showDisableNotesDialog: MutableState<Boolean>
) : Function0<Unit> {
  public override fun invoke(): Unit {
    setShowDisableNotesDialog(showDisableNotesDialog, false)
  }
}
