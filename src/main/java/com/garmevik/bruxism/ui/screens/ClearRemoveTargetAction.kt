/*
 * Dismisses the remove confirmation by setting the shared target state to null, with no network
 * call.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.FriendClient

internal class ClearRemoveTargetAction(
    private val removeTarget: MutableState<FriendClient.Friend?>
) : () -> Unit {
    override fun invoke() {
        removeTarget.value = null
    }
}
