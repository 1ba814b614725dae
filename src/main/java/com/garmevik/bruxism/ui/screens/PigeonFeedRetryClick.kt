/*
 * Retry handler that behaves like PigeonFeedRefreshClick: it launches pigeonFeedLoadWithSpinner in
 * the supplied scope with the same posts, hasMore and error state.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.PigeonClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches a pigeon reload with the loading flag set. */
internal class PigeonFeedRetryClick(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val client: PigeonClient,
    private val posts: MutableState<List<PigeonClient.Post>>,
    private val hasMore: MutableState<Boolean>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so invoke never suspends the caller, and the loading flag is
        // raised only once the coroutine runs.
        scope.launch {
            pigeonFeedLoadWithSpinner(loading, client, posts, hasMore, error)
        }
    }
}
