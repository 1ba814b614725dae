/*
 * Click handler that removes every entry equal to uri from the image list and writes the shortened
 * list back.
 */
package com.garmevik.bruxism.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState

internal class PigeonEditorScreenRemoveImage(
    private val imageUrisState: MutableState<List<Uri>>,
    private val uri: Uri,
) : () -> Unit {
    override fun invoke() {
        writeImageUris(imageUrisState, readImageUris(imageUrisState).filter { it != uri })
    }
}
