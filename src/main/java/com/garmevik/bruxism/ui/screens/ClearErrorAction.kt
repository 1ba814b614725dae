/*
 * Wraps the view model's clearError call as a no-argument callback for the home screen.
 */
package com.garmevik.bruxism.ui.screens

import com.garmevik.bruxism.BruxismViewModel

// HomeScreen 清錯誤 callback
internal class ClearErrorAction(private val viewModel: BruxismViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearError()
}
