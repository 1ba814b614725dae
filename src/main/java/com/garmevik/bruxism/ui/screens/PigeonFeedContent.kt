/*
 * Adds one card per post to a lazy list, then an optional load-more footer. Each card's callbacks
 * write into MutableState holders the caller owns. Opening details, picking a post to delete or
 * report, viewing an image or requesting a friend only records a target; whoever reads that state
 * does the follow-up work. Like toggling and voice playback go to helpers built per post.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.PigeonClient

internal fun PigeonFeedContent(
    lazyColumn: LazyListScope,
    posts: MutableState<List<PigeonClient.Post>>,
    fullImage: MutableState<String?>,
    voicePlaying: MutableState<Boolean>,
    playingUrl: MutableState<String?>,
    friendUids: MutableState<Set<String>>,
    outgoingUids: MutableState<Set<String>>,
    addFriendTarget: MutableState<PigeonClient.Post?>,
    scope: kotlinx.coroutines.CoroutineScope,
    client: PigeonClient,
    context: Context,
    hasMore: MutableState<Boolean>,
    error: MutableState<String>,
    detailPostId: MutableState<Long?>,
    deleteTarget: MutableState<PigeonClient.Post?>,
    reportTarget: MutableState<PigeonClient.Post?>,
    loadingMore: MutableState<Boolean>
) {
    // Cards are keyed by post id, so Compose keeps each card's state across list updates; two
    // posts with the same id in the list would make the lazy list throw.
    lazyColumn.items(posts.value, key = { it.id }) { post ->
            val playbackUrl = if (voicePlaying.value) playingUrl.value else null
            // Only offer "add friend" for authors who are neither friends nor already requested
            val canAddFriend = post.uid !in friendUids.value && post.uid !in outgoingUids.value
            // The card gets a playing URL only while voicePlaying is true, so a URL left behind
            // after playback stops reaches it as null.
            PostCard(
                post = post,
                playingUrl = playbackUrl,
                onLike = pigeonFeedToggleLike(
                    post = post,
                    scope = scope,
                    client = client,
                    context = context,
                    posts = posts,
                    hasMore = hasMore,
                    error = error
                ),
                onOpenDetail = { detailPostId.value = post.id },
                onToggleVoice = VoiceToggleAction(
                    post = post,
                    playingUrl = playingUrl,
                    voicePlaying = voicePlaying
                ),
                onFullImage = { fullImage.value = it },
                onDeleteRequest = { deleteTarget.value = post },
                onReportRequest = { reportTarget.value = post },
                onAddFriend = if (canAddFriend) { { addFriendTarget.value = post } } else null
            )
        }
        // The footer item is emitted only while hasMore is true; once it turns false the list ends
        // at the last post.
        if (hasMore.value) {
            lazyColumn.item {
                pigeonFeedLoadMoreFooter(
                    loadingMore = loadingMore,
                    client = client,
                    posts = posts,
                    hasMore = hasMore,
                    error = error
                )
            }
        }
}
