package com.garmevik.bruxism.ui.screens

import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.garmevik.bruxism.api.PigeonClient
import com.garmevik.bruxism.api.PigeonClient.Comment
import com.garmevik.bruxism.api.PigeonClient.Post

import kotlinx.coroutines.CancellationException

/**
 * Sends the target like state and replaces the optimistic values with the liked flag and count the
 * server returns.
 */
internal suspend fun likeRequest(
    client: PigeonClient,
    shownPost: Post,
    target: Boolean,
    context: android.content.Context,
    post: MutableState<Post?>,
    onPostChanged: (Post) -> Unit,
    postId: Long,
    comments: MutableState<List<Comment>>,
    loadError: MutableState<String?>,
    isFriendAuthor: MutableState<Boolean>,
    loading: MutableState<Boolean>
) {
    try {
        val (liked, count) = client.setLike(shownPost.id, target)
        // Copies from post.value rather than shownPost, so edits made since the tap are kept. If post
        // is null, nothing is written or reported.
        post.value = post.value?.copy(liked = liked, likeCount = count)
        post.value?.let { onPostChanged(it) }
    } catch (e: CancellationException) {
        // The screen left: nothing to report or reload.
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
        reload(client, postId, context, post, comments, loadError, isFriendAuthor, loading)
    }
}
