/*
 * Clears the pending delete target when invoked, for use wherever a no-argument callback is
 * expected.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.PigeonClient

internal class PigeonFeedClearDeleteTarget(private val deleteTarget: MutableState<PigeonClient.Post?>) : Function0<Unit> {
    override fun invoke() {
        deleteTarget.value = null
    }
}
