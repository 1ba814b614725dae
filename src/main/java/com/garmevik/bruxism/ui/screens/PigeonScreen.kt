/*
 * Shows the pigeon feed, and replaces the whole screen with the detail or editor view when one is
 * open. PigeonScreen keeps all feed state in remembered MutableState holders. It passes them to
 * top-level helpers and action classes, which change the screen only by writing those holders.
 * pigeonFeedLoad fetches pages by before-id, and pigeonFeedLoadMoreFooter pulls further pages once
 * the list end is composed. pigeonFeedLoadFriendState fills the friend and outgoing-request uid
 * sets that decide where add-friend is offered. A change to the stored user token bumps a counter
 * that re-runs the first load.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garmevik.bruxism.api.AuthManager
import com.garmevik.bruxism.api.FriendClient
import com.garmevik.bruxism.api.PigeonClient
import com.garmevik.bruxism.api.VoicePlayer
import com.garmevik.bruxism.ui.components.CompactActionIcon
import com.garmevik.bruxism.ui.components.CompactTopBar
import com.garmevik.bruxism.ui.components.FriendApplyDialog
import com.garmevik.bruxism.ui.components.ReportDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 信鸽广场：动态流、发布入口，点开进详情。 */
@Composable
fun PigeonScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val client = remember { PigeonClient(context) }
    val posts = remember { mutableStateOf<List<PigeonClient.Post>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val fullImage = remember { mutableStateOf<String?>(null) }
    val voicePlaying = remember { mutableStateOf(false) }
    val playingUrl = remember { mutableStateOf<String?>(null) }
    val friendUids = remember { mutableStateOf<Set<String>>(emptySet()) }
    val outgoingUids = remember { mutableStateOf<Set<String>>(emptySet()) }
    val addFriendTarget = remember { mutableStateOf<PigeonClient.Post?>(null) }
    val detailPostId = remember { mutableStateOf<Long?>(null) }
    val deleteTarget = remember { mutableStateOf<PigeonClient.Post?>(null) }
    val reportTarget = remember { mutableStateOf<PigeonClient.Post?>(null) }
    val deleting = remember { mutableStateOf(false) }
    val editorOpen = remember { mutableStateOf(false) }

    // This counter serves only as an effect key. Each token change increments it and restarts the
    // LaunchedEffect below, which also runs once at first composition.
    val sessionChanges = remember { mutableIntStateOf(0) }
    LaunchedEffect(sessionChanges.intValue) {
        pigeonFeedLoadWithSpinner(loading, client, posts, hasMore, error)
        // Friend state loads after the feed inside the same effect, so it is also refreshed on
        // every session change.
        PigeonFeedFriendLoader(context, friendUids, outgoingUids).load()
    }
    // A log-in or log-out loads the feed and the friend state again.
    DisposableEffect(Unit) {
        val prefs = AuthManager.prefs(context)
        // Only writes to the token key count; other preference changes are ignored.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == AuthManager.KEY_USER_TOKEN) sessionChanges.intValue++
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // The returned disposer runs when PigeonScreen leaves composition, and it receives the
        // same prefs and listener that were registered.
        PigeonPrefsListenerDisposer(prefs, listener)
    }
    // Keyed on the open detail, so the feed's listener is set again after the detail screen clears it.
    DisposableEffect(detailPostId.value) {
        // The feed's playback updater writes playingUrl and voicePlaying, which drive the play and
        // stop state shown for each post's voice clip.
        VoicePlayer.listener = PigeonFeedPlaybackUpdater(playingUrl, voicePlaying)
        PigeonFeedListenerDisposer()
    }
    // PigeonFeedDisposeEffect is passed as the effect itself and keyed on Unit. It therefore runs
    // once on entry, and its disposal runs once on exit.
    DisposableEffect(Unit, effect = PigeonFeedDisposeEffect)

    // While a detail is open it replaces the feed entirely, and the return skips everything below.
    // The feed state survives because it stays remembered here. onPostChanged swaps the matching
    // post by id, so detail changes show in the feed. onDeleted drops the post and closes the
    // detail.
    detailPostId.value?.let { id ->
        PigeonDetailScreen(
            postId = id,
            onBack = { detailPostId.value = null },
            onPostChanged = { p -> posts.value = posts.value.map { if (it.id == p.id) p else it } },
            onDeleted = { posts.value = posts.value.filterNot { it.id == id }; detailPostId.value = null },
        )
        return
    }
    if (editorOpen.value) {
        // Posting closes the editor first, then reloads the feed through pigeonFeedReload in the
        // screen's coroutine scope.
        PigeonEditorScreen(
            onClose = { setPigeonFeedEditorOpen(editorOpen, false) },
            onPosted = {
                setPigeonFeedEditorOpen(editorOpen, false)
                scope.launch { pigeonFeedReload(client, posts, hasMore, error) }
            },
        )
        return
    }

    Column(Modifier.fillMaxSize()) {
        CompactTopBar(
            title = { Text("信鸽") },
            actions = {
                PigeonFeedRefreshButton(scope, loading, client, posts, hasMore, error)
                CompactActionIcon(Icons.Default.Edit, "发布", PigeonFeedOpenEditorClick(editorOpen))
            },
        )
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Order matters here. The spinner wins over everything, and a full-screen error with
            // retry appears only when no posts are loaded. An error that occurs while posts are
            // present does not replace the list.
            when {
                loading.value -> CircularProgressIndicator()
                error.value.isNotBlank() && posts.value.isEmpty() -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error.value)
                    TextButton(onClick = PigeonFeedRetryClick(scope, loading, client, posts, hasMore, error)) { Text("重试") }
                }
                posts.value.isEmpty() -> Text("还没有动态，来发第一条吧")
                else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 12.dp)) {
                    PigeonFeedContent(
                        this, posts, fullImage, voicePlaying, playingUrl, friendUids, outgoingUids, addFriendTarget, scope,
                        client, context, hasMore, error, detailPostId, deleteTarget, reportTarget, loadingMore,
                    )
                }
            }
        }
    }

    fullImage.value?.let { FullImageDialog(it) { fullImage.value = null } }
    // Confirm is disabled while deleting is true, which blocks a second delete request. Both the
    // dismiss request and the cancel button clear deleteTarget through the same action class.
    deleteTarget.value?.let { post ->
        AlertDialog(
            onDismissRequest = PigeonFeedClearDeleteTarget(deleteTarget),
            confirmButton = {
                TextButton(
                    onClick = PigeonFeedDeleteAction(scope, deleting, client, post, context, posts, deleteTarget),
                    enabled = !deleting.value,
                ) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = PigeonFeedClearDeleteTarget(deleteTarget)) { Text("取消") } },
            title = { Text("删除动态") },
            text = { Text("删除后无法恢复，确定删除？") },
        )
    }
    // The report names the target as type "post" with the post id as a string. Finishing the
    // report closes the dialog and shows a long thank-you toast.
    reportTarget.value?.let { post ->
        ReportDialog(
            targetType = "post",
            targetId = post.id.toString(),
            onDismiss = { reportTarget.value = null },
            onDone = {
                reportTarget.value = null
                Toast.makeText(context, "举报已提交，感谢您的监督", Toast.LENGTH_LONG).show()
            },
        )
    }
    // On success the author's uid is added to outgoingUids at once, without reloading friend
    // state. The toast shows the message handed to onDone.
    addFriendTarget.value?.let { post ->
        FriendApplyDialog(
            toUid = post.uid,
            targetNickname = post.author.nickname,
            onDismiss = { addFriendTarget.value = null },
            onDone = {
                addFriendTarget.value = null
                outgoingUids.value = outgoingUids.value + post.uid
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            },
        )
    }
}

/** 取一页动态：append=false 从最新一页重来，true 接在末尾（before_id = 当前最后一条）。 */
internal suspend fun pigeonFeedLoad(
    client: PigeonClient,
    posts: MutableState<List<PigeonClient.Post>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String>,
    append: Boolean,
) {
    try {
        // With append false the request uses before-id 0. With append true it uses the last post's
        // id, or 0 when the list is empty. For example, with ids 30, 29 and 28 loaded, the next
        // call asks for posts before 28.
        val feed = client.listPosts(if (append) posts.value.lastOrNull()?.id ?: 0 else 0)
        // A fetched page replaces the list only when append is false; otherwise it is added after
        // the current posts.
        posts.value = if (append) posts.value + feed.items else feed.items
        hasMore.value = feed.hasMore
        error.value = ""
    } catch (e: Exception) {
        // On failure, posts and hasMore keep their values and only error changes, so the list
        // already shown stays in place.
        error.value = e.message ?: "加载失败"
    }
}

internal fun setPigeonFeedLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }

internal fun setPigeonFeedEditorOpen(editorOpen: MutableState<Boolean>, value: Boolean) { editorOpen.value = value }

internal fun setPigeonFeedAddFriendTarget(target: MutableState<PigeonClient.Post?>, post: PigeonClient.Post) { target.value = post }

/** 列表里的点赞：按服务端返回更新这一条。 */
internal fun pigeonFeedToggleLike(
    post: PigeonClient.Post,
    scope: CoroutineScope,
    client: PigeonClient,
    context: Context,
    posts: MutableState<List<PigeonClient.Post>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String>,
): () -> Unit = {
    scope.launch {
        try {
            // The requested state is the opposite of post.liked as captured when this lambda was
            // built. The server's liked flag and count then overwrite that post, matched by id.
            val (liked, count) = client.setLike(post.id, !post.liked)
            posts.value = posts.value.map { if (it.id == post.id) it.copy(liked = liked, likeCount = count) else it }
        } catch (e: Exception) {
            // A failed like leaves the list untouched and shows only the error message, or a
            // generic one when there is none.
            Toast.makeText(context, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
        }
    }
}

/** 列表底部：一露出就接着取下一页。 */
@Composable
internal fun pigeonFeedLoadMoreFooter(
    loadingMore: MutableState<Boolean>,
    client: PigeonClient,
    posts: MutableState<List<PigeonClient.Post>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String>,
) {
    val retry = remember { mutableIntStateOf(0) }
    // The effect is keyed on list size and a retry counter. A successful append changes the size,
    // which restarts the effect and requests the following page. An empty page or a failure leaves
    // both keys unchanged, so nothing more loads until the button bumps retry.
    LaunchedEffect(posts.value.size, retry.intValue) {
        loadingMore.value = true
        pigeonFeedLoad(client, posts, hasMore, error, append = true)
        loadingMore.value = false
    }
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        // The button shows the error text when there is one and a load-more label otherwise.
        // Either way, a tap re-runs the effect.
        if (loadingMore.value) CircularProgressIndicator()
        else TextButton(onClick = { retry.intValue++ }) { Text(error.value.ifBlank { "加载更多" }) }
    }
}

/** 好友与已发申请的 uid：这些作者的卡片不再给「加好友」。 */
internal suspend fun pigeonFeedLoadFriendState(
    context: Context,
    friendUids: MutableState<Set<String>>,
    outgoingUids: MutableState<Set<String>>,
) {
    // One runCatching covers both calls. If listFriends fails, neither set changes. If
    // listRequests fails, friendUids is already updated while outgoingUids keeps its old value.
    runCatching {
        val fc = FriendClient(context)
        friendUids.value = fc.listFriends().items.map { it.uid }.toSet()
        // Only outgoing requests whose status is "pending" are kept; requests with any other
        // status are left out of the set.
        outgoingUids.value = fc.listRequests("out").items.filter { it.status == "pending" }.map { it.uid }.toSet()
    }
}
