/*
 * Renders one incoming friend request row and connects its accept and reject actions to the friend
 * client. Each action sets the shared busy flag and launches a coroutine in the given scope. The
 * coroutine calls the client, reloads the friend lists through reloadFriends, then runs onChanged.
 * Any exception is shown as a short toast. The busy flag is cleared in finally whether or not the
 * call succeeds.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.FriendClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class IncomingRequestItemContent(
    private val req: FriendClient.FriendRequest,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val client: FriendClient,
    private val context: Context,
    private val onChanged: () -> Unit,
    private val friends: MutableState<List<FriendClient.Friend>>,
    private val pending: MutableIntState,
    private val policy: MutableState<String>,
    private val inReqs: MutableState<List<FriendClient.FriendRequest>>,
    private val outReqs: MutableState<List<FriendClient.FriendRequest>>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>
) {
        @Composable
        operator fun invoke() {
            IncomingRequestRow(
              req,
              busy.value,
              {
                // Busy is set before the launch, so the row receives true on its next composition
                // before the network call starts.
                busy.value = true
                scope.launch {
                  try {
                    client.accept(req.id)
                    // This runs only after accept returns; if accept throws, the lists are not
                    // refreshed and onChanged is skipped.
                    reloadFriends(client, friends, pending, policy, inReqs, outReqs, error, loading)
                    onChanged()
                    // Falls back to a generic word when the nickname is blank.
                    Toast.makeText(context, "已添加 ${req.nickname.ifBlank { "好友" }}", Toast.LENGTH_SHORT).show()
                  } catch (e: Exception) {
                    // A fixed message is shown when the exception carries none.
                    Toast.makeText(context, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
                  } finally {
                    // Clearing busy in finally stops a failed call from leaving it stuck at true.
                    busy.value = false
                  }
                }
              },
              {
                busy.value = true
                scope.launch {
                  try {
                    // Reject follows the same steps as accept but shows no success toast.
                    client.reject(req.id)
                    reloadFriends(client, friends, pending, policy, inReqs, outReqs, error, loading)
                    onChanged()
                  } catch (e: Exception) {
                    Toast.makeText(context, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
                  } finally {
                    busy.value = false
                  }
                }
              }
            )
        }
      }
