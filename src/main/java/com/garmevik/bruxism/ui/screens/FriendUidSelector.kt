/*
 * Extracts a friend's uid, widened to Any?, as a reusable selector.
 */
package com.garmevik.bruxism.ui.screens

import com.garmevik.bruxism.api.FriendClient

private object FriendUidSelector : (FriendClient.Friend) -> Any?
 {
    override fun invoke(friend: FriendClient.Friend): Any? {
        return friend.uid
    }
}
