/*
 * Accepts a comment edit into state only when it fits the length cap; a longer input is dropped
 * whole rather than truncated, so the previous text stays.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class PigeonDetailCommentInputAction(
    private val commentInput: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(input: String) {
        // Comments are capped at 200 characters
        if (input.length <= 200) {
            commentInput.value = input
        }
    }
}
