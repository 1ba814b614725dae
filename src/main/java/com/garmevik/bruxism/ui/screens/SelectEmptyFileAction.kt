/*
 * Calls the view model's selectFile with Uri.EMPTY and an empty name in place of a picked file.
 */
package com.garmevik.bruxism.ui.screens

import android.net.Uri
import com.garmevik.bruxism.BruxismViewModel

internal class SelectEmptyFileAction(private val viewModel: BruxismViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.selectFile(Uri.EMPTY, "")
    }
}
