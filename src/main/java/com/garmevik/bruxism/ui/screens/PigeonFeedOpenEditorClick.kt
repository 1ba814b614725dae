/*
 * Click handler that sets the editor-open state to true through setPigeonFeedEditorOpen and never
 * sets it back to false.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

/** Opens the pigeon post editor. */
internal class PigeonFeedOpenEditorClick(
    private val editorOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setPigeonFeedEditorOpen(editorOpen, true)
    }
}
