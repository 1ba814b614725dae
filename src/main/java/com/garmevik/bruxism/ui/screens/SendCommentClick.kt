/*
 * Adapts sendComment to a no-argument click callback by capturing the screen's state holders at
 * construction. Each invoke forwards them by name, with post passed as postState. What gets sent,
 * and which of sending, comments, the post or needPhone change, is decided inside sendComment.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

import com.garmevik.bruxism.api.PigeonClient
import com.garmevik.bruxism.api.PigeonClient.Comment
import com.garmevik.bruxism.api.PigeonClient.Post

import kotlinx.coroutines.CoroutineScope

internal class SendCommentClick(
    private val scope: CoroutineScope,
    private val commentInput: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val client: PigeonClient,
    private val postId: Long,
    private val context: android.content.Context,
    private val comments: MutableState<List<Comment>>,
    private val post: MutableState<Post?>,
    private val onPostChanged: (Post) -> Unit,
    private val needPhone: MutableState<Boolean>
) : () -> Unit {
    /**
     * No state is kept between clicks, so every call passes the same holders again.
     */
    override fun invoke() {
        sendComment(
            scope = scope,
            commentInput = commentInput,
            sending = sending,
            client = client,
            postId = postId,
            context = context,
            comments = comments,
            postState = post,
            onPostChanged = onPostChanged,
            needPhone = needPhone
        )
    }
}
