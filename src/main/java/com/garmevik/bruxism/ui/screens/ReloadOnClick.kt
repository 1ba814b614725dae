/*
 * Click handler that sets the loading flag at once, then launches reloadFriends in the given
 * scope. Each state it holds, including loading, is passed on to reloadFriends.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.garmevik.bruxism.api.FriendClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReloadOnClick(
        private val scope: CoroutineScope,
        private val loading: MutableState<Boolean>,
        private val client: FriendClient,
        private val friends: MutableState<List<FriendClient.Friend>>,
        private val pending: MutableIntState,
        private val policy: MutableState<String>,
        private val inReqs: MutableState<List<FriendClient.FriendRequest>>,
        private val outReqs: MutableState<List<FriendClient.FriendRequest>>,
        private val error: MutableState<String>
    ) {
        operator fun invoke() {
            // This is set before the launch, so the flag is already true when the handler returns.
            // This handler never clears it.
            loading.value = true
            // Each click launches a new coroutine, and nothing here cancels or skips a reload that
            // is still running.
            scope.launch {
                reloadFriends(client, friends, pending, policy, inReqs, outReqs, error, loading)
            }
        }
    }
