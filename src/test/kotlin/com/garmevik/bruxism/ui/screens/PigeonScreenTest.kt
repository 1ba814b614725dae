/*
 * Exercises the pigeon feed screen end to end against the shared test backend. Top-level helpers
 * log a user in by phone, upload media through CloudStorage, answer pickers without any UI and
 * poll the UI while draining the main looper. Tests switch users with loginAs, so that one account
 * owns a post and another acts on it. Several checks read results back from the server with
 * serverPost rather than from the screen.
 */
package com.garmevik.bruxism.ui.screens

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertAll
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.garmevik.bruxism.TestBackend
import com.garmevik.bruxism.api.AuthManager
import com.garmevik.bruxism.api.BruxismClient
import com.garmevik.bruxism.api.CloudStorage
import com.garmevik.bruxism.api.PigeonClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.json.JSONObject
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * Read on each use, so it follows the application Robolectric sets up for the running test.
 */
private val ctx: Context get() = ApplicationProvider.getApplicationContext()

/** Logs the test user in by phone through the app's AuthManager; returns the uid. */
internal fun loginAs(phone: String): String = runBlocking {
    // A code is requested first. Logging in with TestBackend.smsCode is expected to succeed, and a
    // null session fails the test through !!.
    AuthManager.sendSmsCode(ctx, phone)
    AuthManager.login(ctx, phone, TestBackend.smsCode(phone)).session!!.uid
}

/** Media a test file as the given upload kind. */
internal fun upload(image: Boolean): String = runBlocking {
    // Writes 3000 bytes (0, 1, …, 255 repeating, as toByte wraps) under a name whose extension
    // picks the media kind. getOrThrow turns a failed upload into a test failure, and the returned
    // string goes straight into createPost.
    val f = File(ctx.cacheDir, if (image) "a.png" else "a.m4a").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
    (if (image) CloudStorage.uploadPostImage(ctx, Uri.fromFile(f)) else CloudStorage.uploadPostVoice(ctx, Uri.fromFile(f))).getOrThrow()
}

/** Answers every launched picker with [uris]. */
internal fun pickerReturning(vararg uris: Uri) = object : ActivityResultRegistryOwner {
    // Replaces the activity's registry, so no real picker activity is launched.
    override val activityResultRegistry = object : ActivityResultRegistry() {
        // Every contract gets its result at once as a List<Uri>, so this fits only launchers whose
        // output is a list of URIs. An empty vararg answers with an empty list.
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, uris.toList())
        }
    }
}

/** Waits for [cond], running the main looper's posted work (effects resume there) between checks. */
internal fun ComposeTestRule.until(cond: () -> Boolean) = waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
/**
 * Matches the whole text, so p1 does not match p10. It also waits until no indeterminate progress
 * indicator is left, so a screen that is still loading does not count as settled.
 */
internal fun ComposeTestRule.waitText(text: String) = until {
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() &&
        onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
}
/**
 * Passes once no node carries the text, for example after a post has been deleted.
 */
internal fun ComposeTestRule.gone(text: String) = until { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
/**
 * One word can label both a dialog's title and its button, as 删除 does. Only clickable nodes are
 * kept, and the first of them is pressed.
 */
internal fun ComposeTestRule.tap(text: String) {
    waitText(text)
    onAllNodesWithText(text).filter(hasClickAction()).onFirst().performClick()
}
/**
 * Looks only at the latest toast, so a matching toast left over from an earlier step also passes.
 */
internal fun ComposeTestRule.toast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

/**
 * NAME_ASCENDING sorts a_feedEmptyRefreshAndPaging before the detail…, feed… and publish… tests,
 * so its empty-feed check runs before this class creates any posts.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PigeonScreenTest {
    // Effects resume on the main thread, as under the app's own dispatcher (the test default is unconfined).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(effectContext = Dispatchers.Main)

    /**
     * Fetches one post with the app's own OkHttp client and returns its post object; a response
     * with no body throws through !!.
     */
    private fun serverPost(id: Long) = JSONObject(
        BruxismClient(ctx).httpClient.newCall(Request.Builder().url("${TestBackend.url}/posts/$id").build()).execute().body!!.string()
    ).getJSONObject("post")

    @Test
    fun a_feedEmptyRefreshAndPaging() {
        loginAs("17710000001")
        rule.setContent { PigeonScreen() }
        val client = PigeonClient(ctx)
        // The stand-in serves the whole run: the empty state shows only if no other test class posted first.
        if (runBlocking { client.listPosts().items.isEmpty() }) rule.waitText("还没有动态，来发第一条吧")
        // The 21 posts are created directly through PigeonClient, so the screen shows them only
        // after the refresh button is pressed.
        runBlocking { (1..21).forEach { client.createPost("p$it") } }
        rule.onNodeWithContentDescription("刷新").performClick()
        rule.waitText("p21")
        // Index 20 is the 21st row, so p1 can appear only once the list holds all 21 posts created
        // here.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(20)
        rule.waitText("p1")
    }

    @Test
    fun feedVoiceFullImageSaveDeleteAndAddFriend() {
        loginAs("17710000002")
        // User 2 posts an image and a voice clip with 3 as its length, which the feed labels 语音
        // 3″.
        val other = runBlocking { PigeonClient(ctx).createPost("其他人的", listOf(upload(true)), upload(false), 3) }
        // ShadowMediaPlayer needs media info for a data source before it can play it. This
        // registers the clip's URL as 3000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other.voiceUrl), ShadowMediaPlayer.MediaInfo(3000, 0))
        // A second user takes over, so the feed holds an own post, which can be deleted, and
        // another user's post, which offers Add friend.
        loginAs("17710000003")
        runBlocking { PigeonClient(ctx).createPost("我的帖子") }
        rule.setContent { PigeonScreen() }
        rule.waitText("我的帖子")
        // Playing turns the label into 停止 3″, and stopping brings 语音 3″ back.
        rule.tap("语音 3″")
        rule.tap("停止 3″")
        rule.waitText("语音 3″")
        rule.onNodeWithContentDescription("图片").performClick()
        rule.tap("保存")
        rule.toast("已保存到相册")
        rule.onNodeWithContentDescription("大图").performClick()
        rule.onNodeWithContentDescription("删除").performClick()
        rule.tap("删除")
        rule.gone("我的帖子")
        // With the own post gone, the first 更多 menu left is expected to offer Add friend.
        rule.onAllNodesWithContentDescription("更多").onFirst().performClick()
        rule.tap("Add friend")
        rule.tap("发送申请")
        rule.toast("申请已发送")
    }

    @Test
    fun detailDeleteCommentsFavoriteRewardLikeAndReportWithScreenshot() {
        // User 5 owns 我的详情帖. User 4 comments on it and posts 详情帖, then user 5 returns to act on
        // both.
        loginAs("17710000005")
        val mine = runBlocking { PigeonClient(ctx).createPost("我的详情帖") }
        loginAs("17710000004")
        val other = runBlocking { PigeonClient(ctx).run { addComment(mine.id, "路过的评论"); createPost("详情帖") } }
        loginAs("17710000005")
        // A 2000-byte file that the picker hands back as the report screenshot.
        val shot = File(ctx.cacheDir, "shot.png").apply { writeBytes(ByteArray(2000)) }
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerReturning(Uri.fromFile(shot))) { PigeonScreen() } }
        rule.tap("我的详情帖")
        rule.waitText("路过的评论")
        // On the detail page the post's own 删除 comes first and the comment's comes last.
        rule.onAllNodesWithContentDescription("删除").onLast().performClick()   // the author deletes another's comment
        rule.tap("删除")
        rule.waitText("还没有评论，来说两句吧")
        // Only the post's 删除 is left now, so onNode finds a single match.
        rule.onNodeWithContentDescription("删除").performClick()
        rule.tap("删除")
        rule.gone("我的详情帖")
        rule.tap("详情帖")
        rule.waitText("输入评论...")
        rule.onNodeWithText("输入评论...").performTextInput("第一条评论")
        rule.onNodeWithContentDescription("发送").performClick()
        rule.waitText("第一条评论")
        rule.onNodeWithContentDescription("删除").performClick()
        rule.tap("删除")
        rule.gone("第一条评论")
        rule.tap("收藏")
        // The favorite and the reward are confirmed on the server's copy of the post, not on
        // screen.
        rule.until { serverPost(other.id).getBoolean("favorited") }
        rule.tap("打赏")
        rule.tap("打赏 5")
        rule.until { serverPost(other.id).getInt("reward_count") == 1 }
        // onNode fails at once on a missing node, so the like button is awaited first.
        rule.until { rule.onAllNodesWithContentDescription("点赞").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("点赞").performClick()
        // The like count appears as text with a leading space; a single like gives " 1".
        rule.waitText(" 1")
        rule.onNodeWithContentDescription("更多").performClick()
        rule.tap("Report")
        rule.tap("垃圾广告")
        // + 添加 launches the picker, which answers with shot.png.
        rule.tap("+ 添加")
        rule.tap("提交举报")
        // Only the start of the toast is fixed.
        rule.until { ShadowToast.getTextOfLatestToast()?.startsWith("举报已提交") == true }
    }

    @Test
    fun publishKeepsTextLimitAndBindsPhoneWhenAsked() {
        // Publishing later asks to bind a phone, so the account registered here is expected to
        // have none.
        runBlocking { AuthManager.ensureRegistered(ctx) }
        val img = File(ctx.cacheDir, "pick.png").apply { writeBytes(ByteArray(2000)) }
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerReturning(Uri.fromFile(img))) { PigeonScreen() } }
        // onNode would fail at once if the publish button were not there yet, so the test waits
        // for it.
        rule.until { rule.onAllNodesWithContentDescription("发布").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("发布").performClick()
        // 121 characters exceed the 120 limit. The field refuses the whole input and keeps its
        // placeholder, so the counter reads 0/120 and the next input still finds 写点什么…….
        rule.onNodeWithText("写点什么……").performTextInput("字".repeat(121))
        rule.onNodeWithText("0/120").assertExists()
        rule.onNodeWithText("写点什么……").performTextInput("匿名发的")
        rule.tap("添加图片")
        // The picker returns one image, counted against a maximum of nine.
        rule.waitText("图片（1/9）")
        // Granting the microphone permission lets recording start without a permission prompt.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithText("录音").performScrollTo().performClick()
        // While a take is running, both clickable 发布 nodes must be disabled.
        rule.onAllNodesWithText("发布").filter(hasClickAction()).assertCountEquals(2).assertAll(isNotEnabled())  // stop the take first
        rule.onNodeWithText("停止", substring = true).performClick()
        // A take this short is dropped, and the app says so in a toast.
        rule.toast("录音太短，已取消")
        // Pressing the last clickable 发布 leads to the bind-phone dialog, because this account has
        // no phone.
        rule.onAllNodesWithText("发布").filter(hasClickAction()).onLast().performClick()
        rule.waitText("绑定手机号")
        rule.onNodeWithText("手机号").performTextInput("17710000006")
        rule.tap("获取验证码")
        rule.toast("验证码已发送，请查收短信")
        rule.onNodeWithText("验证码").performTextInput(TestBackend.smsCode("17710000006"))
        rule.tap("绑定")
        rule.waitText("匿名发的")
        // The server's first listed post must carry the one picked image.
        assertEquals(1, runBlocking { PigeonClient(ctx).listPosts().items.first().images.size })
    }
}
