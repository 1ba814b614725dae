/*
 * Withdraws a friend request as a zero-argument callback. It clears the dialog target at once,
 * calls the client's cancel in a coroutine, and on success shows a toast and reloads all friend
 * state. On failure a toast shows the exception message or a fallback text, and the lists are left
 * as they were.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.FriendClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CancelRequestAction(
    private val target: FriendClient.FriendRequest,
    private val scope: CoroutineScope,
    private val cancelTarget: MutableState<FriendClient.FriendRequest?>,
    private val client: FriendClient,
    private val context: Context,
    private val friends: MutableState<List<FriendClient.Friend>>,
    private val pending: MutableIntState,
    private val policy: MutableState<String>,
    private val inReqs: MutableState<List<FriendClient.FriendRequest>>,
    private val outReqs: MutableState<List<FriendClient.FriendRequest>>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The target is cleared before the call starts, so the confirmation closes immediately.
        // The delete action instead waits for its call to finish.
        cancelTarget.value = null
        scope.launch {
            try {
                client.cancel(target.id)
                Toast.makeText(context, "已撤回", Toast.LENGTH_SHORT).show()
                // This reload is skipped when cancel throws.
                loadFriends(client, friends, pending, policy, inReqs, outReqs, error, loading)
            } catch (e: Exception) {
                Toast.makeText(context, e.message ?: "撤回失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
