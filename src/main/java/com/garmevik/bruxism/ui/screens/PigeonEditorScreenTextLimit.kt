/*
 * Text-change handler that accepts input of at most 120 characters; longer input is dropped,
 * keeping the previous text.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class PigeonEditorScreenTextLimit(
    private val textState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        if (text.length <= 120) writeText(textState, text)
    }
}
