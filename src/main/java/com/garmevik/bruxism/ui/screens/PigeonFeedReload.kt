/*
 * Reloads the pigeon feed by calling pigeonFeedLoad with append = false. Unlike
 * pigeonFeedLoadWithSpinner, it leaves the loading flag untouched.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.PigeonClient

internal suspend fun pigeonFeedReload(
    client: PigeonClient,
    posts: MutableState<List<PigeonClient.Post>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String>,
) {
    pigeonFeedLoad(
        client = client,
        posts = posts,
        hasMore = hasMore,
        error = error,
        append = false,
    )
}
