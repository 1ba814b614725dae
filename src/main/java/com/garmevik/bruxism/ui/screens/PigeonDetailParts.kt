/*
 * Builds the post detail page and runs its data actions. postDetailItems fills a lazy list with
 * the post card, a comment count header, and then either the comments or a single empty or error
 * line. CommentInputBar edits the draft that sendComment submits. reload and sendComment act only
 * through the MutableState holders they receive, so the caller owns the state and recomposes when
 * they write to it. sendComment appends the server's new comment and raises the post's comment
 * count locally instead of reloading.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmevik.bruxism.api.FriendClient
import com.garmevik.bruxism.api.PigeonClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 详情页列表：帖子卡片与评论数，然后是评论（或空态）。 */
internal fun LazyListScope.postDetailItems(
    post: PigeonClient.Post,
    comments: List<PigeonClient.Comment>,
    commentsError: String?,
    isFriendAuthor: Boolean,
    imagesLoading: Boolean,
    onImageClick: (String) -> Unit,
    playingVoiceUrl: String?,
    onVoiceToggle: (String) -> Unit,
    onLike: (PigeonClient.Post) -> Unit,
    onFavorite: (PigeonClient.Post) -> Unit,
    onReward: (Long, Int) -> Unit,
    onShare: () -> Unit,
    onAddFriend: () -> Unit,
    onDeletePost: () -> Unit,
    onModeratePost: () -> Unit,
    onDeleteComment: (PigeonClient.Comment) -> Unit,
    onModerateComment: (PigeonClient.Comment) -> Unit,
) {
    item {
        // PigeonDetailNoOpAction fills the open-detail slot. Add-friend is passed as null when the
        // author is already a friend, so friends' cards get no add-friend action. Reward forwards
        // the post id together with the chosen amount.
        PostCard(
            post, playingVoiceUrl, { onLike(post) }, PigeonDetailNoOpAction, { onVoiceToggle(post.voiceUrl) }, onImageClick,
            onDeletePost, onModeratePost, if (!isFriendAuthor) onAddFriend else null, { onFavorite(post) }, { onReward(post.id, it) },
        )
        Text(
            "评论 ${post.commentCount}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
        )
    }
    // commentsError is shown in place of the empty-state text when present, so a failed comment
    // load and a post with no comments share one row.
    if (comments.isEmpty()) {
        item { PigeonDetailNoComments(commentsError) }
    } else {
        // Each row's key and content type are read through ItemKeyAt and ItemContentTypeAt over
        // this same comments list, indexed by the row position.
        items(comments.size, ItemKeyAt(CommentKey, comments), ItemContentTypeAt(NullContentType, comments)) {
            CommentItemContent(comments, post, onDeleteComment, onModerateComment).invoke(this, it)
        }
    }
}

@Composable
internal fun PigeonDetailNoComments(error: String? = null) {
    Text(
        error ?: "还没有评论，来说两句吧", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 16.dp),
    )
}

@Composable
internal fun CommentInputBar(value: String, onValueChange: (String) -> Unit, submitting: Boolean, onSend: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An edit that would make the text longer than 200 characters is dropped whole, not cut.
        // Pasting 250 characters into an empty field leaves it empty.
        OutlinedTextField(
            value = value, onValueChange = { if (it.length <= 200) onValueChange(it) }, modifier = Modifier.weight(1f),
            placeholder = { Text("输入评论...") }, singleLine = true,
        )
        Spacer(Modifier.width(8.dp))
        // Send stays disabled while a submit is running or while the draft is only whitespace.
        // sendComment checks the same conditions again after trimming.
        IconButton(onClick = onSend, enabled = !submitting && value.isNotBlank()) {
            Icon(Icons.Filled.Send, contentDescription = "发送")
        }
    }
}

/** 重新读帖子与评论，再看作者是不是好友（失败不影响帖子）。 */
internal suspend fun reload(
    client: PigeonClient,
    postId: Long,
    context: Context,
    post: MutableState<PigeonClient.Post?>,
    comments: MutableState<List<PigeonClient.Comment>>,
    loadError: MutableState<String?>,
    isFriendAuthor: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    try {
        // getPost runs before listComments. If listComments throws, post already holds the new
        // value while comments keeps the old list and loadError is set.
        post.value = client.getPost(postId)
        comments.value = client.listComments(postId)
        loadError.value = null
        // The friend check has its own runCatching, so a friend-list failure leaves isFriendAuthor
        // unchanged and does not undo the cleared load error.
        runCatching { isFriendAuthor.value = post.value?.uid in FriendClient(context).listFriends().items.map { it.uid } }
    } catch (e: Exception) {
        loadError.value = e.message ?: "加载失败"
    }
    // This runs after either the success path or the caught failure, so the caller's loading flag
    // is cleared in both cases.
    loading.value = false
}

internal fun sendComment(
    scope: CoroutineScope,
    commentInput: MutableState<String>,
    sending: MutableState<Boolean>,
    client: PigeonClient,
    postId: Long,
    context: Context,
    comments: MutableState<List<PigeonClient.Comment>>,
    postState: MutableState<PigeonClient.Post?>,
    onPostChanged: (PigeonClient.Post) -> Unit,
    needPhone: MutableState<Boolean>,
) {
    val text = commentInput.value.trim()
    // The sending flag blocks a second submit while the first is in flight. A draft that trims to
    // nothing is ignored without any message.
    if (text.isEmpty() || sending.value) return
    sending.value = true
    scope.launch {
        try {
            // The comment returned by the server is appended to the local list instead of
            // reloading all comments.
            comments.value = comments.value + client.addComment(postId, text)
            // commentCount is raised by one on a copy of the post. A null post stays null, and
            // onPostChanged is then not called.
            postState.value = postState.value?.let { it.copy(commentCount = it.commentCount + 1) }
            // The draft is cleared only after success, so a failed send keeps the text for another
            // try.
            commentInput.value = ""
            postState.value?.let(onPostChanged)
        } catch (e: PigeonClient.NeedPhoneException) {
            needPhone.value = true
        } catch (e: Exception) {
            Toast.makeText(context, e.message ?: "评论失败", Toast.LENGTH_SHORT).show()
        } finally {
            // Resets sending after success and after each caught failure, which re-enables the
            // send button.
            sending.value = false
        }
    }
}
