/*
 * Bundles the scope, client and search state so that the whole search runs as a plain no-argument
 * callback.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.FriendClient
import kotlinx.coroutines.CoroutineScope

internal class FriendSearchTrigger(
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val error: MutableState<String>,
    private val searching: MutableState<Boolean>,
    private val client: FriendClient,
    private val results: MutableState<List<FriendClient.SearchUser>>,
    private val byPhone: MutableState<Boolean>,
    private val searched: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The state holders are passed rather than their values, so each call sees the query as it
     * stands at that moment.
     */
    override fun invoke() =
        doFriendSearch(
            scope,
            query,
            error,
            searching,
            client,
            results,
            byPhone,
            searched,
        )
}
