package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Records the selected image string in fullImage. This handler never sets image back to null.
 */
internal class FullImageSelection(
    private val fullImage: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(image: String) {
        fullImage.value = image
    }
}
