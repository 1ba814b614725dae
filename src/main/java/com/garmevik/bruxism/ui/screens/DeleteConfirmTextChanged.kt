/*
 * Text-change callback for the confirmation field; each new string, empty included, is passed
 * unchanged with the state to setDeleteConfirmText.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Function1

internal class DeleteConfirmTextChanged(
    private val deleteConfirmText: MutableState<String>
) : Function1<String, Unit> {
  public override fun invoke(newText: String) {
    setDeleteConfirmText(deleteConfirmText, newText)
  }
}
