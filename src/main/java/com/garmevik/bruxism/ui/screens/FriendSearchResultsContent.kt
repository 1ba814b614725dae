/*
 * Lists search results with one row per user, and tapping a row stores that user as the apply
 * target.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garmevik.bruxism.api.FriendClient

internal class FriendSearchResultsContent(
    private val results: MutableState<List<FriendClient.SearchUser>>,
    private val applyTarget: MutableState<FriendClient.SearchUser?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val list = friendSearchResults(results)
        // Rows are keyed by uid, and Compose rejects duplicate keys, so each uid must be unique in
        // the list.
        lazyColumn.items(list, key = { it.uid }) { user ->
            val onClick = remember(applyTarget, user) {
                { setFriendSearchApplyTarget(applyTarget, user) }
            }
            // The remembered click keeps the same lambda across recompositions until that row's
            // user changes.
            SearchResultRow(user = user, onClick = onClick)
        }
    }
}
