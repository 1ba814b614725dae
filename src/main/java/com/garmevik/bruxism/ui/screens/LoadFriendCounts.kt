/*
 * Fetches the friend list once and writes its item count and pending count into two Compose int
 * states. If creating the client or fetching throws, the exception is swallowed and neither state
 * is touched.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.garmevik.bruxism.api.FriendClient

internal suspend fun loadFriendCounts(
    context: Context,
    friendCount: MutableIntState,
    friendPending: MutableIntState
) {
    try {
        val client = FriendClient(context)
        val response = client.listFriends()
        friendCount.intValue = response.items.size
        friendPending.intValue = response.pending
    } catch (_: Exception) {
        // ignore
    }
}
