/*
 * Turns a refresh tap into a coroutine, launched in the caller's scope, that runs
 * pigeonFeedLoadWithSpinner so the loading flag brackets the reload.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.PigeonClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Refresh click: launch pigeon reload with loading wrap. */
internal class PigeonFeedRefreshClick(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val client: PigeonClient,
    private val posts: MutableState<List<PigeonClient.Post>>,
    private val hasMore: MutableState<Boolean>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Each invocation launches its own coroutine and does not read loading first, so two taps
        // start two loads.
        scope.launch {
            pigeonFeedLoadWithSpinner(loading, client, posts, hasMore, error)
        }
    }
}
