/*
 * Builds a click handler that accepts one incoming friend request in a coroutine, then shows a
 * toast, reloads the friend state and calls onChanged. The busy flag is set before launch and
 * cleared in finally, so it ends false whether the steps succeed or throw.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.garmevik.bruxism.api.FriendClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The returned lambda does no work until invoked; each invocation launches its own coroutine in
 * scope.
 */
private fun acceptRequestAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    client: FriendClient,
    request: FriendClient.FriendRequest,
    context: Context,
    onChanged: () -> Unit,
    friends: MutableState<List<FriendClient.Friend>>,
    pending: MutableIntState,
    policy: MutableState<String>,
    inReqs: MutableState<List<FriendClient.FriendRequest>>,
    outReqs: MutableState<List<FriendClient.FriendRequest>>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
): () -> Unit =
            {
                busy.value = true
                scope.launch {
                    try {
                        client.accept(request.id)
                        Toast.makeText(context, "已添加为牙友", Toast.LENGTH_SHORT).show()
                        reloadFriends(
                            client = client,
                            friends = friends,
                            pending = pending,
                            policy = policy,
                            inReqs = inReqs,
                            outReqs = outReqs,
                            error = error,
                            loading = loading,
                        )
                        onChanged()
                    } catch (e: Exception) {
                        // An exception from any step above skips the steps after it; a null
                        // message falls back to a fixed failure text.
                        Toast.makeText(context, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
                    } finally {
                        busy.value = false
                    }
                }
            }
