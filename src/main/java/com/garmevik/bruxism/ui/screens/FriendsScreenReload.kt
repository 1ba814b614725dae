package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.FriendClient

// ── 我的好友页（含好友申请收件箱 + 权限设置） ──────────────────────────
internal suspend fun friendsScreenReload(
    client: FriendClient,
    friends: MutableState<List<FriendClient.Friend>>,
    pending: MutableIntState,
    policy: MutableState<String>,
    inReqs: MutableState<List<FriendClient.FriendRequest>>,
    outReqs: MutableState<List<FriendClient.FriendRequest>>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    // Passes every state straight to reloadFriends, in the same order, so this screen refreshes
    // exactly the states reloadFriends fills.
    reloadFriends(client, friends, pending, policy, inReqs, outReqs, error, loading)
}
