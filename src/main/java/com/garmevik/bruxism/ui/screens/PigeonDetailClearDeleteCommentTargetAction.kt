/*
 * Clears the comment picked for deletion by writing null into the shared target state, ending that
 * pending selection.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.PigeonClient

private class PigeonDetailClearDeleteCommentTargetAction(
    private val deleteCommentTarget: MutableState<PigeonClient.Comment?>
) : Function0<Unit> {
    override fun invoke() {
        deleteCommentTarget.value = null
    }
}
