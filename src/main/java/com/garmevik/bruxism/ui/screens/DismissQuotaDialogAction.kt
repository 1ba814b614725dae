/*
 * Forwards each invocation to the view model's dismissQuotaDialog; the action keeps no state
 * itself.
 */
package com.garmevik.bruxism.ui.screens

import com.garmevik.bruxism.BruxismViewModel

internal class DismissQuotaDialogAction(private val viewModel: BruxismViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissQuotaDialog()
    }
}
