/*
 * Forwards each invocation, together with the captured context, to the view model's
 * uploadAndAnalyze; it keeps no state itself.
 */
package com.garmevik.bruxism.ui.screens

import com.garmevik.bruxism.BruxismViewModel

internal class UploadAndAnalyzeAction(private val viewModel: BruxismViewModel, private val context: android.content.Context) : () -> Unit {
    override fun invoke() {
        viewModel.uploadAndAnalyze(context)
    }
}
