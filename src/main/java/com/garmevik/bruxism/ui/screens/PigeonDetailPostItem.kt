/*
 * Renders the header item of a post's detail list: the post card, a small gap, then a bold
 * comment-count label. Screen state lives in the MutableState holders passed in. The card's
 * callbacks either write to those holders or pass them to action objects, so the owning screen
 * sees each change on its next recomposition. The like action also receives the client, coroutine
 * scope, post id and the post, comment, error, friend and loading states.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmevik.bruxism.api.PigeonClient
import kotlinx.coroutines.CoroutineScope

// Header item of the post detail list: the post card followed by the comment count.
internal class PigeonDetailPostItem(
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
) {

    /**
     * Declared on LazyItemScope, so it can only be called from inside a lazy list item block,
     * where that scope is the receiver.
     */
    @Composable
    fun LazyItemScope.Content() {
        // playingUrl is passed only while voicePlayingState is true, so a URL left behind after
        // playback stops does not mark the card as playing. onAddFriend is null when
        // isFriendAuthorState is true, so the card gets no add-friend handler for an author who is
        // already a friend. The delete and report callbacks only set flags to true.
        PostCard(
            post       = post,
            playingUrl = if (voicePlayingState.value) playingUrlState.value else null,
            onLike     = LikeToggleAction(post, scope, postState, client, context, onPostChanged, postId, commentsState, loadErrorState, isFriendAuthorState, loadingState),
            onOpenDetail = PigeonDetailNoOpAction,
            onToggleVoice = VoiceToggleAction(post, playingUrlState, voicePlayingState),
            onFullImage = FullImageSelection(fullImageState),
            onDeleteRequest = { deletePostConfirmState.value = true },
            onReportRequest = { reportPostState.value = true },
            onAddFriend     = if (!isFriendAuthorState.value) { { showAddFriendState.value = true } } else null,
        )
        Spacer(modifier = Modifier.height(6.dp))
        // The count comes from post.commentCount, not from the size of commentsState, so it shows
        // the post's own total.
        Text(
            text       = "评论 ${post.commentCount}",
            color      = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize   = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier   = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
        )
    }
}
