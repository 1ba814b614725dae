/*
 * Filters text-field edits before they reach the query state.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class FriendSearchQueryChange(
    private val query: MutableState<String>,
) : (String) -> Unit {
    // Input longer than 30 characters is ignored
    override fun invoke(newQuery: String) {
        // A 31-character paste is dropped whole, not cut, so the earlier query stays.
        if (newQuery.length <= 30) {
            setFriendSearchQuery(query, newQuery)
        }
    }
}
