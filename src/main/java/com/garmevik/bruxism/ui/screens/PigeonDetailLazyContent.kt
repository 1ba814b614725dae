/*
 * Builds the rows of a lazy list for one post's detail view, as a function object that a lazy list
 * builder calls with its scope. The constructor takes the post, the client, a context, a coroutine
 * scope and many MutableState holders shared with the calling screen. Most of these pass unchanged
 * to PigeonDetailPostItem. The two comment target states stay here, and comment rows only write
 * the chosen comment into them for the owning screen to act on.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.PigeonClient
import kotlinx.coroutines.CoroutineScope

// LazyColumn content of the pigeon detail screen: the post item, then either an empty-state item
// or one item per comment.
internal class PigeonDetailLazyContent(
    private val post: PigeonClient.Post,
    private val fullImageState: MutableState<String?>,
    private val deletePostConfirmState: MutableState<Boolean>,
    private val reportPostState: MutableState<Boolean>,
    private val showAddFriendState: MutableState<Boolean>,
    private val voicePlayingState: MutableState<Boolean>,
    private val playingUrlState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val postState: MutableState<PigeonClient.Post?>,
    private val client: PigeonClient,
    private val context: Context,
    private val onPostChanged: (PigeonClient.Post) -> Unit,
    private val postId: Long,
    private val commentsState: MutableState<List<PigeonClient.Comment>>,
    private val loadErrorState: MutableState<String?>,
    private val isFriendAuthorState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val deleteCommentTargetState: MutableState<PigeonClient.Comment?>,
    private val reportCommentState: MutableState<PigeonClient.Comment?>
) : (LazyListScope) -> Unit {
    /**
     * The branch is chosen from commentsState.value as it stands when the list content is built.
     */
    override fun invoke(listScope: LazyListScope) {
        listScope.item {
            // with makes the PigeonDetailPostItem the receiver, so Content() runs as its member;
            // the item gets the comment list and loading states but not the comment target states.
            with(PigeonDetailPostItem(
                post = post,
                fullImageState = fullImageState,
                deletePostConfirmState = deletePostConfirmState,
                reportPostState = reportPostState,
                showAddFriendState = showAddFriendState,
                voicePlayingState = voicePlayingState,
                playingUrlState = playingUrlState,
                scope = scope,
                postState = postState,
                client = client,
                context = context,
                onPostChanged = onPostChanged,
                postId = postId,
                commentsState = commentsState,
                loadErrorState = loadErrorState,
                isFriendAuthorState = isFriendAuthorState,
                loadingState = loadingState
            )) { Content() }
        }
        if (commentsState
                .value
                .isEmpty()
        ) {
            // With zero comments the list holds exactly two items: the post and this placeholder.
            listScope.item { PigeonDetailNoComments() }
        } else {
            // Keying by id keeps each row tied to its comment as the list changes, so ids must be
            // unique, since duplicate lazy list keys throw. The callbacks only store c; the row
            // also receives post.uid.
            listScope.items(
                commentsState
                    .value,
                key = { it.id }
            ) { c ->
                CommentRow(
                    c,
                    post.uid,
                    { deleteCommentTargetState.value = c },
                    { reportCommentState.value = c }
                )
            }
        }
    }
}
