/*
 * Deletes a friend as a zero-argument callback. It marks the screen busy, calls the client's
 * remove in a coroutine, and on success reloads all friend state and then notifies onChanged. On
 * failure a toast shows the exception message or a fallback text.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.FriendClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteFriendAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val client: FriendClient,
    private val target: FriendClient.Friend,
    private val context: Context,
    private val onChanged: () -> Unit,
    private val friends: MutableState<List<FriendClient.Friend>>,
    private val pending: MutableIntState,
    private val policy: MutableState<String>,
    private val inReqs: MutableState<List<FriendClient.FriendRequest>>,
    private val outReqs: MutableState<List<FriendClient.FriendRequest>>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val removeTarget: MutableState<FriendClient.Friend?>
) : () -> Unit {
    override fun invoke() {
        // The busy flag is set synchronously before the launch, so it is already true when invoke
        // returns and stays true until the coroutine ends.
        busy.value = true
        scope.launch {
            try {
                client.remove(target.uid)
                Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
                loadFriends(client, friends, pending, policy, inReqs, outReqs, error, loading)
                // onChanged runs only after the reload finishes, so the caller sees refreshed
                // lists. It is skipped whenever remove throws.
                onChanged()
            } catch (e: Exception) {
                Toast.makeText(context, e.message ?: "删除失败", Toast.LENGTH_SHORT).show()
            } finally {
                // Always close the confirmation and release the busy flag, even on failure.
                busy.value = false
                removeTarget.value = null
            }
        }
    }
}
