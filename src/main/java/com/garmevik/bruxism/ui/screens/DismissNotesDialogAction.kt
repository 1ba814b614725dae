/*
 * Dismiss handler for the disable-notes dialog that only passes false to setShowDisableNotesDialog
 * and leaves the view model untouched.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Function0

internal class DismissNotesDialogAction(
    private val showDisableNotesDialog: MutableState<Boolean>
) : Function0<Unit> {
  public override fun invoke(): Unit {
    setShowDisableNotesDialog(showDisableNotesDialog, false)
  }
}
