/*
 * Renders the feed's refresh icon button. A tap runs PigeonFeedRefreshClick, which launches a
 * reload in the given scope while the loading flag is set.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.PigeonClient
import com.garmevik.bruxism.ui.components.CompactActionIcon
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PigeonFeedRefreshButton(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    client: PigeonClient,
    posts: MutableState<List<PigeonClient.Post>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String>,
) {
    CompactActionIcon(
        icon = Icons.Default.Refresh,
        contentDescription = "\u5237\u65b0",
        onClick = PigeonFeedRefreshClick(scope, loading, client, posts, hasMore, error),
    )
}
