/*
 * Dismisses the cancel confirmation by setting the shared target state to null, with no network
 * call.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.FriendClient

internal class ClearCancelTargetAction(
    private val cancelTarget: MutableState<FriendClient.FriendRequest?>
) : () -> Unit {
    override fun invoke() {
        cancelTarget.value = null
    }
}
