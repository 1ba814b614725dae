/*
 * Forwards each invocation to the view model's dismissInterruptedRecording; the action keeps no
 * state itself.
 */
package com.garmevik.bruxism.ui.screens

import com.garmevik.bruxism.BruxismViewModel

internal class DismissInterruptedRecordingAction(private val viewModel: BruxismViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissInterruptedRecording()
    }
}
