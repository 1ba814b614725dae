/*
 * Packages the shared friend loader as a suspend function of a CoroutineScope, capturing the
 * screen's state holders once so they are filled on the first load.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.FriendClient
import kotlinx.coroutines.CoroutineScope

// Loads the friend data once when the screen enters composition.
internal class InitialLoadEffect(
    private val client: FriendClient,
    private val friends: MutableState<List<FriendClient.Friend>>,
    private val pending: MutableIntState,
    private val policy: MutableState<String>,
    private val inReqs: MutableState<List<FriendClient.FriendRequest>>,
    private val outReqs: MutableState<List<FriendClient.FriendRequest>>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused. Loading runs in the calling coroutine and is cancelled along
     * with it.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        loadFriends(client, friends, pending, policy, inReqs, outReqs, error, loading)
    }
}
