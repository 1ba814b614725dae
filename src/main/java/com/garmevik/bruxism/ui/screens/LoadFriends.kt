/*
 * Gives the cancel, delete and initial-load paths one shared refresh call. It forwards all eight
 * state holders unchanged to reloadFriends and returns that call's result.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.FriendClient

internal suspend fun loadFriends(
    client: FriendClient,
    friends: MutableState<List<FriendClient.Friend>>,
    pending: MutableIntState,
    policy: MutableState<String>,
    inReqs: MutableState<List<FriendClient.FriendRequest>>,
    outReqs: MutableState<List<FriendClient.FriendRequest>>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) = reloadFriends(client, friends, pending, policy, inReqs, outReqs, error, loading)
