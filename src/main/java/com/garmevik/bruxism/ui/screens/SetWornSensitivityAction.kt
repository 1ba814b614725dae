/*
 * No-argument handler that calls setSensitivity on the view model with the fixed key "worn" each
 * time it runs.
 */
package com.garmevik.bruxism.ui.screens

import com.garmevik.bruxism.BruxismViewModel
import kotlin.Function0

internal class SetWornSensitivityAction(
    private val viewModel: BruxismViewModel
) : Function0<Unit> {
  public override fun invoke(): Unit {
    viewModel.setSensitivity("worn")
  }
}
