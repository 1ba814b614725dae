/*
 * Handles a like tap optimistically. The post state is rewritten at once from the rendered
 * snapshot. likeRequest then runs in scope: it applies the server's liked flag and count, or shows
 * a toast and reloads using the passed-through state.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

import com.garmevik.bruxism.api.PigeonClient
import com.garmevik.bruxism.api.PigeonClient.Comment
import com.garmevik.bruxism.api.PigeonClient.Post

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Built from shownPost as it was rendered. A tap toggles relative to that snapshot, not to the
 * latest post.value.
 */
internal class LikeToggleAction(
    private val shownPost: Post,
    private val scope: CoroutineScope,
    private val post: MutableState<Post?>,
    private val client: PigeonClient,
    private val context: android.content.Context,
    private val onPostChanged: (Post) -> Unit,
    private val postId: Long,
    private val comments: MutableState<List<Comment>>,
    private val loadError: MutableState<String?>,
    private val isFriendAuthor: MutableState<Boolean>,
    private val loading: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val newLiked = !shownPost.liked
        // The count moves by one in the toggled direction and never drops below zero. For example,
        // liked=false with likeCount=4 becomes true and 5, and liked=true with likeCount=0 becomes
        // false and 0.
        post.value = shownPost.copy(
            liked = newLiked,
            likeCount = (shownPost.likeCount + if (newLiked) 1 else -1).coerceAtLeast(0)
        )
        // The launch comes after the optimistic write, so the new state shows before the network
        // answers.
        scope.launch {
            likeRequest(
                client = client,
                shownPost = shownPost,
                target = newLiked,
                context = context,
                post = post,
                onPostChanged = onPostChanged,
                postId = postId,
                comments = comments,
                loadError = loadError,
                isFriendAuthor = isFriendAuthor,
                loading = loading
            )
        }
    }
}
