/*
 * Starts a fresh feed load by calling pigeonFeedLoad with append false, which writes its outcome
 * into the given posts, hasMore and error states.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.PigeonClient

private suspend fun pigeonFeedFirstLoad(
    client: PigeonClient,
    posts: MutableState<List<PigeonClient.Post>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String>,
) = pigeonFeedLoad(client, posts, hasMore, error, append = false)
