/*
 * No-argument callback that passes the friends flag and true to setShowFriends.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowFriendsAction(
    private val showFriends: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowFriends(showFriends, true)
    }
}
