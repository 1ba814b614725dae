/*
 * Shows one pigeon post with its comments in a lazy list and lets the viewer comment, like,
 * favorite, reward, play voice clips, delete, report and send a friend request to the author. All
 * screen state lives in remembered Compose states; reload() fills the post, the comments and the
 * friend flag, and each action calls the client and then either reloads or patches the local list
 * before passing the updated post to onPostChanged. Dialogs are shown by nullable or boolean
 * target states that the actions set and clear. CommentRow picks a delete or a report button by
 * comparing the stored uid with the comment and post owners.
 */
package com.garmevik.bruxism.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmevik.bruxism.api.AuthManager
import com.garmevik.bruxism.api.FriendClient
import com.garmevik.bruxism.api.PigeonClient
import com.garmevik.bruxism.api.VoicePlayer
import com.garmevik.bruxism.ui.components.BindPhoneDialog
import com.garmevik.bruxism.ui.components.FriendApplyDialog
import com.garmevik.bruxism.ui.components.ReportDialog
import kotlinx.coroutines.launch

/**
 * Hosts the whole detail flow: the first composition runs reload(), the Scaffold body switches
 * between spinner, error and list on loading and post, and the dialogs below the Scaffold are
 * drawn on top whenever their state is set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PigeonDetailScreen(
    postId: Long,
    onBack: () -> Unit,
    onPostChanged: (PigeonClient.Post) -> Unit,
    onDeleted: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the same client instance survives recompositions and is shared by reload,
    // comment sending and every list callback.
    val client = remember { PigeonClient(ctx) }

    // Stays null until the first successful getPost; null together with loading false selects the
    // error branch of the body.
    var post by remember { mutableStateOf<PigeonClient.Post?>(null) }
    var comments by remember { mutableStateOf<List<PigeonClient.Comment>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // One error slot for both fetches; it is also passed to the list as commentsError, so a failed
    // reload after a successful one shows the message beside the old post.
    var loadError by remember { mutableStateOf<String?>(null) }
    var commentInput by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var fullImage by remember { mutableStateOf<String?>(null) }
    // These two states mirror VoicePlayer through the listener set in DisposableEffect; only when
    // both agree is a clip shown as playing.
    var playingUrl by remember { mutableStateOf<String?>(null) }
    var voicePlaying by remember { mutableStateOf(false) }
    var confirmDeletePost by remember { mutableStateOf(false) }
    var deleteCommentTarget by remember { mutableStateOf<PigeonClient.Comment?>(null) }
    // Shared by the post and comment delete dialogs; while true, both dialogs ignore dismiss
    // requests and disable their buttons.
    var deletingTarget by remember { mutableStateOf(false) }
    var showReportPost by remember { mutableStateOf(false) }
    var reportCommentTarget by remember { mutableStateOf<PigeonClient.Comment?>(null) }
    var showAddFriend by remember { mutableStateOf(false) }
    var isFriendAuthor by remember { mutableStateOf(false) }
    var showBindPhone by remember { mutableStateOf(false) }

    // Fetches the post first, then the comments; if getPost throws, the comments are not fetched,
    // post keeps its previous value and loadError holds the message.
    suspend fun reload() {
        try {
            post = client.getPost(postId)
            comments = client.listComments(postId)
            loadError = null
            // Check if post author is friend
            try {
                // Nested in its own try so that a failed friend list leaves isFriendAuthor
                // unchanged and does not set loadError.
                val fc = FriendClient(ctx)
                val data = fc.listFriends()
                val friendUids = data.items.map { it.uid }.toSet()
                // With post null the let yields null, and null == true is false, so the flag is
                // true only for a loaded post whose uid is in the friend set.
                isFriendAuthor = post?.uid?.let { it in friendUids } == true
            } catch (e: Exception) {
                // Friendship lookup is best-effort
            }
        } catch (e: Exception) {
            loadError = e.message ?: "加载失败"
        }
        // Runs after both the success and the failure path, so the spinner always ends even when
        // loading fails.
        loading = false
    }

    // Sends the trimmed input; blank text or a send already in flight returns at once, so rapid
    // taps cannot post twice.
    fun sendComment() {
        val text = commentInput.trim()
        if (text.isEmpty() || submitting) return
        submitting = true
        scope.launch {
            try {
                val c = client.addComment(postId, text)
                // The comment is appended only after the server returns it, and the count is
                // patched locally rather than reloaded, e.g. commentCount 4 becomes 5; a null post
                // stays null.
                comments = comments + c
                post = post?.copy(commentCount = (post?.commentCount ?: 0) + 1)
                commentInput = ""
                post?.let(onPostChanged)
            } catch (e: PigeonClient.NeedPhoneException) {
                showBindPhone = true
            } catch (e: Exception) {
                Toast.makeText(ctx, e.message ?: "评论失败", Toast.LENGTH_SHORT).show()
            } finally {
                // Reset in finally so both failure paths unlock sending; by the time onBound
                // retries, this has already run.
                submitting = false
            }
        }
    }

    if (showBindPhone) {
        BindPhoneDialog(
            onDismiss = { showBindPhone = false },
            onBound = {
                showBindPhone = false
                sendComment()
            },
            subtitle = "在信鸽社区发表评论需要绑定手机号（实名）。手机号仅用于账号安全与登录，不会公开展示。",
        )
    }

    // Keyed on postId, so opening a different post restarts the fetch.
    LaunchedEffect(postId) { reload() }

    // VoicePlayer keeps a single listener, so this screen takes it over on entry and clears it on
    // dispose, which stops playback events from writing into the states of a screen that has left
    // composition.
    DisposableEffect(Unit) {
        VoicePlayer.listener = { url, playing ->
            playingUrl = url
            voicePlaying = playing
        }
        onDispose { VoicePlayer.listener = null }
    }

    // A non-null fullImage URL opens the full-size viewer; closing it sets the state back to null.
    fullImage?.let { url ->
        FullImageDialog(url) { fullImage = null }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { PigeonDetailBackButton(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF9E9E9E),
                    titleContentColor = Color(0xFFFFFDD0),
                ),
            )
        },
        bottomBar = {
            Surface(shadowElevation = 8.dp) {
                CommentInputBar(
                    value = commentInput,
                    onValueChange = { commentInput = it },
                    submitting = submitting,
                    onSend = { sendComment() },
                )
            }
        },
    ) { padding ->
        when {
            // Like, favorite and reward set loading to true before reloading, so the list is
            // replaced by this spinner until reload() finishes.
            loading -> {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = androidx.compose.ui.Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            // Reached after loading ends without a post, either because getPost failed (message
            // shown) or because nothing was loaded (fallback text).
            post == null -> {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = androidx.compose.ui.Alignment.Center) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = loadError ?: "动态不存在或已删除",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(12.dp))
                        TextButton(onClick = onBack) { Text("返回") }
                    }
                }
            }
            else -> {
                // post is a delegated var, so the compiler cannot smart-cast it after the null
                // branch and the non-null assertion is needed here.
                val p = post!!
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    postDetailItems(
                        post = p,
                        comments = comments,
                        commentsError = loadError,
                        isFriendAuthor = isFriendAuthor,
                        imagesLoading = loading,
                        onImageClick = { fullImage = it },
                        playingVoiceUrl = if (voicePlaying) playingUrl else null,
                        onVoiceToggle = { url ->
                            scope.launch {
                                // runCatching swallows any error from the like request, so a
                                // failed voice like never stops VoicePlayer.toggle below from
                                // running.
                                runCatching {
                                    if (VoicePlayer.currentUrl == url) client.toggleVoiceLike(p)
                                }
                            }
                            VoicePlayer.toggle(url)
                        },
                        onLike = {
                            scope.launch {
                                // Sends the inverse of the current liked flag; a failure is
                                // ignored, and the reload then shows whatever state the server
                                // holds before the refreshed post is passed to onPostChanged.
                                runCatching { client.setLike(it.id, !it.liked) }
                                loading = true
                                reload()
                                post?.let(onPostChanged)
                            }
                        },
                        onFavorite = {
                            scope.launch {
                                runCatching { client.favorite(it) }
                                loading = true
                                reload()
                                post?.let(onPostChanged)
                            }
                        },
                        onReward = { postId, amount ->
                            scope.launch {
                                runCatching { client.reward(postId, amount) }
                                loading = true
                                reload()
                                post?.let(onPostChanged)
                            }
                        },
                        onShare = { },
                        onAddFriend = { showAddFriend = true },
                        onDeletePost = { confirmDeletePost = true },
                        onModeratePost = { showReportPost = true },
                        onDeleteComment = { deleteCommentTarget = it },
                        onModerateComment = { reportCommentTarget = it },
                    )
                }
            }
        }
    }

    if (confirmDeletePost) {
        // Dismissing by tapping outside is refused while a delete request is running, so the
        // dialog cannot close mid-request.
        AlertDialog(
            onDismissRequest = { if (!deletingTarget) confirmDeletePost = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        deletingTarget = true
                        scope.launch {
                            // onDeleted sits after deletePost inside runCatching, so it runs only
                            // when the request does not throw; either way the dialog closes
                            // afterwards.
                            runCatching { client.deletePost(postId); onDeleted() }
                                .onFailure { Toast.makeText(ctx, it.message ?: "删除失败", Toast.LENGTH_SHORT).show() }
                            deletingTarget = false
                            confirmDeletePost = false
                        }
                    },
                    enabled = !deletingTarget,
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeletePost = false }, enabled = !deletingTarget) {
                    Text("取消")
                }
            },
            title = { Text("删除动态") },
            text = { Text("删除后无法恢复，确定删除？") },
        )
    }

    // The comment picked from the list is captured as c, so the dialog keeps deleting that comment
    // even if the list is recomposed.
    deleteCommentTarget?.let { c ->
        AlertDialog(
            onDismissRequest = { if (!deletingTarget) deleteCommentTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        deletingTarget = true
                        scope.launch {
                            runCatching {
                                client.deleteComment(postId, c.id)
                                // Removes every local comment with that id only after the server
                                // call succeeds; a failure leaves the list and count untouched and
                                // shows a toast.
                                comments = comments.filter { it.id != c.id }
                                // maxOf keeps the count from going negative, e.g. 3 becomes 2
                                // while 0 stays 0.
                                post = post?.copy(commentCount = maxOf(0, post!!.commentCount - 1))
                                post?.let(onPostChanged)
                            }.onFailure { Toast.makeText(ctx, it.message ?: "删除失败", Toast.LENGTH_SHORT).show() }
                            deletingTarget = false
                            deleteCommentTarget = null
                        }
                    },
                    enabled = !deletingTarget,
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { deleteCommentTarget = null }, enabled = !deletingTarget) {
                    Text("取消")
                }
            },
            title = { Text("删除评论") },
            text = { Text("确定删除这条评论？") },
        )
    }

    // ── Report post ──
    if (showReportPost) {
        // The post id goes to the dialog as a string; a blank ticket from onDone selects the
        // message without a number.
        ReportDialog(
            targetType = "post",
            targetId = postId.toString(),
            onDismiss = { showReportPost = false },
            onDone = {
                showReportPost = false
                val ticket = it
                Toast.makeText(
                    ctx,
                    if (ticket.isBlank()) "举报已提交，感谢您的监督"
                    else "举报已提交（编号 $ticket），感谢您的监督",
                    Toast.LENGTH_LONG,
                ).show()
            },
        )
    }

    // ── Report comment ──
    reportCommentTarget?.let { c ->
        ReportDialog(
            targetType = "comment",
            targetId = c.id.toString(),
            onDismiss = { reportCommentTarget = null },
            onDone = {
                reportCommentTarget = null
                val ticket = it
                Toast.makeText(
                    ctx,
                    if (ticket.isBlank()) "举报已提交，感谢您的监督"
                    else "举报已提交（编号 $ticket），感谢您的监督",
                    Toast.LENGTH_LONG,
                ).show()
            },
        )
    }

    // ── Add friend ──
    if (showAddFriend) {
        // The friend dialog needs the author uid and nickname, so nothing is shown while post is
        // null even if the flag is set.
        post?.let { p ->
            FriendApplyDialog(
                toUid = p.uid,
                targetNickname = p.author.nickname,
                onDismiss = { showAddFriend = false },
                onDone = {
                    showAddFriend = false
                    Toast.makeText(ctx, it, Toast.LENGTH_LONG).show()
                },
            )
        }
    }
}

/**
 * Comment row: avatar, nickname, time and IP region, content, plus a delete
 * button (own comment or own post) or a report button.
 */
@Composable
internal fun CommentRow(
    comment: PigeonClient.Comment,
    postOwnerUid: String,
    onDelete: (() -> Unit)? = null,
    onReport: (() -> Unit)? = null,
) {
    // Reads the stored uid on each composition; a signed-out user gives null.
    val ctx = LocalContext.current
    val myUid = AuthManager.getUid(ctx)
    // True when the viewer wrote the comment or owns the post, e.g. myUid "u1", comment.uid "u2",
    // postOwnerUid "u1" gives true, so post owners may delete other people's comments.
    val isMine = myUid != null && (comment.uid == myUid || postOwnerUid == myUid)
    // Also true when no one is signed in, so signed-out viewers are offered the report button
    // rather than delete.
    val isOtherUser = myUid == null || comment.uid != myUid

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = androidx.compose.ui.Alignment.Top,
    ) {
        AuthorAvatar(comment.author, 30.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Nickname + time + IP
            androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                // A blank nickname falls back to a default display name.
                Text(
                    text = comment.author.nickname.ifBlank { "牙友" },
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // The region and its label are added only when ipRegion is not blank, leaving just
                // the formatted time otherwise.
                Text(
                    text = buildString {
                        append(formatTime(comment.createdAt))
                        if (comment.ipRegion.isNotBlank()) {
                            append(" · IP属地：")
                            append(comment.ipRegion)
                        }
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(3.dp))
            Text(comment.content, fontSize = 14.sp, lineHeight = 20.sp)
        }
        // Delete is checked first, so in the example above (a post owner viewing someone else's
        // comment) the delete button wins over report; with onDelete null, control falls through
        // to the report branch.
        if (isMine && onDelete != null) {
            IconButton(onClick = onDelete, modifier = Modifier.size(26.dp)) {
                Icon(Icons.Default.Delete, contentDescription = "删除", tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(15.dp))
            }
        } else if (isOtherUser && onReport != null) {
            IconButton(onClick = onReport, modifier = Modifier.size(26.dp)) {
                Icon(Icons.Default.Flag, contentDescription = "举报", tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(14.dp))
            }
        }
    }
}
