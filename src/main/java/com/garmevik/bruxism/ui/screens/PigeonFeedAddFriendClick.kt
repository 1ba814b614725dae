/*
 * Click handler that, when invoked, stores its captured post as the add-friend target through
 * setPigeonFeedAddFriendTarget.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.PigeonClient

/** Add-friend action click handler. */
internal class PigeonFeedAddFriendClick(
    private val post: PigeonClient.Post,
    private val addFriendTarget: MutableState<PigeonClient.Post?>,
) : () -> Unit {
    override fun invoke() {
        setPigeonFeedAddFriendTarget(addFriendTarget, post)
    }
}
