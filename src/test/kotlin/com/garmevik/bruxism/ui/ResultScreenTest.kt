/*
 * Drives ResultScreen in Robolectric Compose tests against the test backend. burstWav builds a
 * recording whose counts are known in advance. analyze() feeds it to a fresh BruxismViewModel with
 * the screen shown; every test that reads model must call it first, since model is set there.
 * Waiting idles the main looper in 50 ms steps, so view model coroutines and delays make progress
 * while Compose is polled.
 */
package com.garmevik.bruxism.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.garmevik.bruxism.BruxismViewModel
import com.garmevik.bruxism.NightNotesStore
import com.garmevik.bruxism.ResultStore
import com.garmevik.bruxism.TestBackend
import com.garmevik.bruxism.api.BruxismClient.AnalysisResult
import com.garmevik.bruxism.ui.screens.ResultScreen
import java.io.File
import java.time.Duration
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Writes 12 s of silence with [bursts] (up to 3) bursts of three pulses each: an episode and 3 micro-movements a burst. */
internal fun burstWav(f: File, bursts: Int): File {
    val rate = 8000
    val pcm = ShortArray(rate * 12)
    // Burst b starts at second 2 + 3b (2, 5 and 8 s). Its three pulses start 2400 samples (0.3 s)
    // apart and last 1200 samples (0.15 s) each, so burst 2 ends at sample 70,000 of 96,000.
    for (b in 0 until bursts) for (p in 0 until 3) for (i in 0 until 1200) {
        pcm[rate * (2 + b * 3) + p * 2400 + i] = (20000 * sin(i * 0.35)).toInt().toShort()
    }
    // 44 header bytes plus two bytes per 16-bit sample; the header fields follow the standard PCM
    // WAV layout.
    val buf = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    buf.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(pcm.size * 2)
    pcm.forEach { buf.putShort(it) }
    return f.apply { writeBytes(buf.array()) }
}

@RunWith(RobolectricTestRunner::class)
class ResultScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app get() = rule.activity.application
    private lateinit var model: BruxismViewModel

    /** 12 s of silence with three bursts of three pulses (3 episodes, 9 micro-movements), analysed through the stand-in. */
    private fun analyze() {
        val wav = burstWav(File(app.cacheDir, "night.wav"), 3)
        model = BruxismViewModel(app)
        rule.setContent { ResultScreen(model, onBack = {}, onGoToProfile = {}) }
        model.setRecordedFile(wav, System.currentTimeMillis())
        model.uploadAndAnalyze(app)
        // An entry for sessionAnalyzedJobId in clipsByJob marks that the analysed job's clips are
        // in, which clipsPlayLabelAndSave then reads.
        until(40_000) { model.state.value.clipsByJob.containsKey(model.sessionAnalyzedJobId) }
    }

    /** Waits with the main looper running and its clock moving (view model coroutines resume and delay there). */
    private fun until(ms: Long = 10_000, cond: () -> Boolean) =
        rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cond() }
    /**
     * Fails if no node, or more than one, contains t; scrolling also brings the node into view for
     * later clicks.
     */
    private fun text(t: String) = rule.onNodeWithText(t, substring = true).performScrollTo()
    private fun waitFor(t: String) = until { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun latestAnalysisShownThenDeleted() {
        analyze()
        // Three bursts give three episodes and, at three pulses each, 9 micro-movements; 12 s of
        // audio is 0.2 minutes.
        text("磨牙发作段 3 次 · 录音时长 0.2 分钟")
        rule.onNodeWithText("9").assertExists()
        text("各发作段详情")
        rule.onNodeWithContentDescription("删除记录").performScrollTo().performClick()
        waitFor("还没有检测结果")
        assertTrue(ResultStore.load(app).isEmpty())
    }

    @Test
    fun trendAlertAndCharts() {
        val dayAgo = System.currentTimeMillis() - 86_400_000L
        ResultStore.save(app, listOf(AnalysisResult(true, "older", episodes = 5, micros = 20, savedAt = dayAgo, recordingStartedAt = dayAgo)))
        analyze()
        // The seeded night had 20 micro-movements and this one has 9: (20 − 9) / 20 = 55% fewer.
        text("较上次减少 55%（上次 20 → 本次 9 次）")
        text("本晚发作分布")
        waitFor("有数据 2 晚")
        text("近7晚").performClick()
        until(5_000) { model.state.value.trend?.days == 7 }
        // A fresh view model reads 7 back, so the chosen range is stored, not only held by this
        // model.
        assertEquals(7, BruxismViewModel(app).state.value.trendDays)
    }

    @Test
    fun clipsPlayLabelAndSave() {
        analyze()
        val clips = model.state.value.clipsByJob.getValue(model.sessionAnalyzedJobId)
        // ShadowMediaPlayer plays only sources it has info for; each clip gets 60 s of audio and
        // no preparation delay.
        clips.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.url), ShadowMediaPlayer.MediaInfo(60_000, 0)) }
        rule.onNodeWithContentDescription("播放片段 1").performScrollTo().performClick()
        until(5_000) { rule.onAllNodes(hasContentDescription("暂停片段 1")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("暂停片段 1").performClick()
        until(5_000) { rule.onAllNodes(hasContentDescription("播放片段 1")).fetchSemanticsNodes().isNotEmpty() }
        // 误报：扣出总数与图表
        rule.onAllNodesWithText("误报")[0].performScrollTo().performClick()
        text("已排除误报 1 段（3 次微动）")
        text("磨牙发作段 2 次")
        // Excluding one burst takes off its 3 micro-movements: 9 − 3 = 6.
        rule.onNodeWithText("6").assertExists()
        // Read through a fresh view model, so the feedback must be saved, not just shown.
        assertEquals("false_positive", BruxismViewModel(app).state.value.clipFeedback[model.sessionAnalyzedJobId]?.get(1))
        rule.onNodeWithContentDescription("保存片段 1").performScrollTo().performClick()
        until { ShadowToast.getTextOfLatestToast() != null }
        // The toast names the file of the rank-1 clip, whose save button was tapped.
        assertEquals("已保存到「下载」：${clips.first { it.rank == 1 }.filename}", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Reads the backend's notes with the view model's own OkHttp client, adding no header of its
     * own; use closes the response.
     */
    private fun cloudNotes() = model.client.httpClient.newCall(Request.Builder().url("${TestBackend.url}/night-notes").build())
        .execute().use { it.body!!.string() }

    @Test
    fun nightNoteAddEditClear() {
        analyze()
        rule.onNodeWithContentDescription("添加事件").performScrollTo().performClick()
        rule.onNodeWithText("饮食").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("宵夜吃了烧烤")
        rule.onNodeWithText("保存").performClick()
        // The note reaches the backend asynchronously, so this polls for up to 10 s until it shows
        // there.
        until(10_000) { cloudNotes().contains("烧烤") }
        rule.onNodeWithContentDescription("查看「饮食」备注").performClick()
        rule.onNodeWithText("宵夜吃了烧烤").assertExists()
        rule.onNodeWithText("编辑").performClick()
        // Clearing the text and saving deletes the note both locally and on the backend.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithContentDescription("查看「饮食」备注").assertDoesNotExist()
        assertTrue(NightNotesStore.load(app).isEmpty())
        until(10_000) { !cloudNotes().contains("烧烤") }
    }

    @Test
    fun shareToForumOrWeChat() {
        analyze()
        rule.onNodeWithContentDescription("分享到信鸽").performClick()
        waitFor("图片（1/9）")
        rule.onNodeWithText("关闭").performClick()
        rule.onNodeWithContentDescription("分享到微信").performClick()
        rule.onNodeWithText("微信好友").performClick()
        // No WeChat app is installed in the test, so choosing a WeChat friend ends in a toast.
        assertEquals("未安装微信，无法分享", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyScreenOffersProfile() {
        var went = false
        // No analysis ran, so the screen is empty and its link to the profile must call
        // onGoToProfile.
        rule.setContent { ResultScreen(BruxismViewModel(app), onBack = {}, onGoToProfile = { went = true }) }
        rule.onNodeWithText("去「我的」登录", substring = true).performClick()
        assertTrue(went)
    }
}
