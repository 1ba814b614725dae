/*
 * Renders a post card, author avatars, and a full-screen image viewer that can save the image to
 * the device gallery. PostCard only displays and calls back: likes, deletes, reports, voice
 * toggling and opening the detail are all handed to the caller. It compares post.uid with the
 * signed-in uid to choose between a delete button and an overflow menu. FullImageDialog decides
 * through fullImageDialogOnSave whether a storage permission request must come first.
 * saveToGallery downloads the bytes on the IO dispatcher, writes them to MediaStore, and reports
 * progress through a callback.
 */
package com.garmevik.bruxism.ui.screens

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.garmevik.bruxism.R
import com.garmevik.bruxism.api.AuthManager
import com.garmevik.bruxism.api.BruxismClient
import com.garmevik.bruxism.api.PigeonClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 一条动态：作者、文字、图片（每行 3 张）、语音、点赞与评论数。删除给本人的帖子，
 * 菜单里的加好友 / 举报给别人的帖子；收藏与打赏只在详情页传入。
 */
@Composable
internal fun PostCard(
    post: PigeonClient.Post,
    playingUrl: String?,
    onLike: () -> Unit,
    onOpenDetail: () -> Unit,
    onToggleVoice: () -> Unit,
    onFullImage: (String) -> Unit,
    onDeleteRequest: () -> Unit,
    onReportRequest: () -> Unit,
    onAddFriend: (() -> Unit)?,
    onFavorite: (() -> Unit)? = null,
    onReward: ((Int) -> Unit)? = null,
) {
    // A post counts as the user's own only when its uid equals the uid read from AuthManager. Own
    // posts get the delete button, and all other posts get the overflow menu.
    val mine = post.uid == AuthManager.getUid(LocalContext.current)
    val menuOpen = remember { mutableStateOf(false) }
    // Tapping anywhere on the card calls onOpenDetail, the same callback as the comment count
    // button below.
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable(onClick = onOpenDetail)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AuthorAvatar(post.author, 36.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // A blank nickname falls back to a fixed placeholder name.
                    Text(post.author.nickname.ifBlank { "牙友" }, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // The IP region suffix is appended only when the region is not blank.
                    Text(
                        formatTime(post.createdAt) + if (post.ipRegion.isNotBlank()) " · IP属地：${post.ipRegion}" else "",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
                    )
                }
                if (mine) {
                    IconButton(onClick = onDeleteRequest) { Icon(Icons.Default.Delete, contentDescription = "删除") }
                } else {
                    Box {
                        IconButton(onClick = { setPostCardMenuOpen(menuOpen, true) }) {
                            Icon(Icons.Default.MoreVert, contentDescription = "更多")
                        }
                        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { setPostCardMenuOpen(menuOpen, false) }) {
                            // Menu entries come from PostCardMenuContent, which receives
                            // onAddFriend; that callback may be null.
                            with(PostCardMenuContent(onAddFriend, menuOpen, onReportRequest)) { Content() }
                        }
                    }
                }
            }
            if (post.text.isNotBlank()) Text(post.text, fontSize = 15.sp, modifier = Modifier.padding(top = 8.dp))
            // Images are laid out three to a row, in list order.
            post.images.chunked(3).forEach { row ->
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { url ->
                        AsyncImage(
                            model = url, contentDescription = "图片", contentScale = ContentScale.Crop,
                            modifier = Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(6.dp))
                                .clickable { onFullImage(url) },
                        )
                    }
                    // Short rows are padded with weighted spacers so that each image keeps a third
                    // of the width. Four images give rows of 3 and 1, and the second row gets 2
                    // spacers.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            if (post.voiceUrl.isNotBlank()) {
                // The stop icon and label appear only while playingUrl equals this post's voice
                // URL, so starting another clip turns the previous card back to play.
                val playing = playingUrl == post.voiceUrl
                OutlinedButton(onClick = onToggleVoice, modifier = Modifier.padding(top = 8.dp)) {
                    Icon(if (playing) Icons.Default.Stop else Icons.Default.PlayArrow, contentDescription = null)
                    Text(if (playing) "停止 ${post.voiceDuration}″" else "语音 ${post.voiceDuration}″")
                }
            }
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onLike) {
                    Icon(if (post.liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder, contentDescription = "点赞")
                    Text(" ${post.likeCount}")
                }
                TextButton(onClick = onOpenDetail) { Text("评论 ${post.commentCount}") }
                // Favorite and reward appear only when their callbacks are non-null, and both
                // parameters default to null.
                onFavorite?.let { TextButton(onClick = it) { Icon(Icons.Default.Star, null); Text("收藏") } }
                // The reward menu offers the fixed amounts 1, 5 and 10. Picking one closes the
                // menu before calling reward with that amount.
                onReward?.let { reward ->
                    val open = remember { mutableStateOf(false) }
                    Box {
                        TextButton(onClick = { open.value = true }) { Text("打赏") }
                        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                            listOf(1, 5, 10).forEach { amount ->
                                DropdownMenuItem(text = { Text("打赏 $amount") }, onClick = { open.value = false; reward(amount) })
                            }
                        }
                    }
                }
            }
        }
    }
}

internal fun setPostCardMenuOpen(menuOpen: MutableState<Boolean>, open: Boolean) { menuOpen.value = open }

@Composable
internal fun AuthorAvatar(author: PigeonClient.Author, size: Dp) {
    // The default avatar is used when hasAvatar is false or the URL is blank. It also serves as
    // the placeholder while loading and as the image shown after a load error.
    AsyncImage(
        model = if (author.hasAvatar && author.avatarUrl.isNotBlank()) author.avatarUrl else R.drawable.default_avatar,
        contentDescription = "头像",
        placeholder = painterResource(R.drawable.default_avatar),
        error = painterResource(R.drawable.default_avatar),
        contentScale = ContentScale.Crop,
        modifier = Modifier.size(size).clip(CircleShape),
    )
}

/** 服务端时间 "yyyy-MM-dd HH:mm:ss" 显示到分钟。 */
internal fun formatTime(createdAt: String): String = createdAt.replace('T', ' ').take(16)

/** 全屏看图：点图片关闭，「保存」存入相册（Android 10 以下先要存储权限）。 */
@Composable
internal fun FullImageDialog(url: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val saving = remember { mutableStateOf(false) }
    // The permission callback saves only when permission is granted; a denial does nothing and
    // shows no message.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scope.launch { fullImageDialogSaveToGallery(url, context, saving) }
    }
    // usePlatformDefaultWidth = false lets the black box fill the whole screen instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AsyncImage(
                model = url, contentDescription = "大图", contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().clickable(onClick = onDismiss),
            )
            // The first argument is true only below Android 10 (Q), the only case in which a
            // storage permission check happens. The button is disabled and shows a small spinner
            // while saving is true.
            TextButton(
                onClick = FullImageDialogSaveAction(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q, context, permLauncher, scope, saving, url),
                enabled = !saving.value,
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            ) {
                if (saving.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text("保存", color = Color.White)
            }
        }
    }
}

internal fun setFullImageDialogSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }

internal fun fullImageDialogOnSave(
    legacyPermission: Boolean,
    context: Context,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    url: String,
) {
    // A permission request is made only when legacyPermission is true and write permission is
    // missing. In every other case the save starts at once in the given scope.
    if (legacyPermission && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED
    ) permLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    else scope.launch { fullImageDialogSaveToGallery(url, context, saving) }
}

/** 下载图片写入 MediaStore（Pictures/信鸽）。 */
internal suspend fun saveToGallery(url: String, context: Context, onSavingChanged: (Boolean) -> Unit) {
    // Saving is flagged before the switch to IO and cleared after it whatever the outcome, because
    // runCatching turns every exception into a failed result.
    onSavingChanged(true)
    val ok = withContext(Dispatchers.IO) {
        runCatching {
            // A non-success HTTP status throws through error(...); for example, a 404 response
            // becomes "HTTP 404", and runCatching turns it into ok = false.
            val bytes = BruxismClient(context).httpClient.newCall(Request.Builder().url(url).build()).execute()
                .use { if (it.isSuccessful) it.body!!.bytes() else error("HTTP ${it.code}") }
            val values = ContentValues().apply {
                // The display name uses the current time in milliseconds, which keeps names
                // distinct between saves.
                put(MediaStore.Images.Media.DISPLAY_NAME, "pigeon_${System.currentTimeMillis()}.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // RELATIVE_PATH is set only from Q on; on older versions this code names no
                // subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/信鸽")
            }
            // A null insert result or a null output stream fails through !! and counts as a failed
            // save.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        }.isSuccess
    }
    onSavingChanged(false)
    // The toast runs after withContext returns, back on the caller's dispatcher. It only reports
    // whether the whole download-and-write step succeeded.
    Toast.makeText(context, if (ok) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
}
