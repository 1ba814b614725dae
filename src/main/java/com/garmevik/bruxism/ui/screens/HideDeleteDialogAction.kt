/*
 * Closes the delete-account dialog by passing its flag and false to setShowDeleteAccountDialog;
 * CancelDeleteButton uses it.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Function0

internal class HideDeleteDialogAction(
    private val showDeleteAccountDialog: MutableState<Boolean>
) : Function0<Unit> {
  public override fun invoke(): Unit {
    setShowDeleteAccountDialog(showDeleteAccountDialog, false)
  }
}
