/*
 * Click callback that sets the view model's sensitivity to the fixed "healthy" value.
 */
package com.garmevik.bruxism.ui.screens

import com.garmevik.bruxism.BruxismViewModel

private class SetHealthySensitivity(
    private val viewModel: BruxismViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.setSensitivity("healthy")
    }

}
