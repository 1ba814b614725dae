/*
 * Wraps a non-appending pigeon feed load with the loading flag. It raises the flag before the
 * suspending call and lowers it once pigeonFeedLoad returns.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.PigeonClient

internal suspend fun pigeonFeedLoadWithSpinner(
    loading: MutableState<Boolean>,
    client: PigeonClient,
    posts: MutableState<List<PigeonClient.Post>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String>,
) {
    setPigeonFeedLoading(loading, true)
    // The positional false is the append argument, the same value pigeonFeedReload passes by name.
    pigeonFeedLoad(client, posts, hasMore, error, false)
    setPigeonFeedLoading(loading, false)
}
