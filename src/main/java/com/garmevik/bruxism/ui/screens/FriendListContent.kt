package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.garmevik.bruxism.api.FriendClient

/**
 * Rows are keyed by uid, so uids must be unique. Tapping remove only sets removeTarget to
 * that friend.
 */
internal fun FriendListContent(
    friends: MutableState<List<FriendClient.Friend>>,
    removeTarget: MutableState<FriendClient.Friend?>,
): LazyListScope.() -> Unit = {
            val list = friends.value
            items(list, key = { it.uid }) { f ->
                val open = remember(removeTarget, f) { { removeTarget.value = f } }
                FriendRow(
                    friend = f,
                    onRemove = open,
                )
            }
}
