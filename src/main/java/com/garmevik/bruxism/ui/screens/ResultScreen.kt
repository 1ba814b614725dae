/*
 * Renders the analysis result for one history entry, combining the view model's state flow with
 * local Compose state for sharing, the WeChat scene choice and sample playback. The shown result
 * is history[selected], falling back to the first history item and then to lastResult. Excluded
 * segments are subtracted before the counts, the episode chart and the change from the previous
 * record are computed. startShare renders a card file and swaps the screen for PigeonEditorScreen,
 * while shareToWeChat renders the same card and sends its bytes, with completion reported through
 * the shareResults flow.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmevik.bruxism.AlertKind
import com.garmevik.bruxism.BruxismViewModel
import com.garmevik.bruxism.ClipFeedbackResolution
import com.garmevik.bruxism.NightKey
import com.garmevik.bruxism.R
import com.garmevik.bruxism.ShareCardRenderer
import com.garmevik.bruxism.TrendAlert
import com.garmevik.bruxism.TrendNights
import com.garmevik.bruxism.api.BruxismClient
import com.garmevik.bruxism.api.WeChatClient
import com.garmevik.bruxism.computeTrendAlert
import com.garmevik.bruxism.ui.components.CompactTopBar
import com.garmevik.bruxism.ui.components.DeltaArrow
import com.garmevik.bruxism.ui.components.NightNotesSection
import com.garmevik.bruxism.ui.components.formatNightKeyLabel
import com.garmevik.bruxism.ui.components.microTierColors
import com.garmevik.bruxism.ui.components.microTierOf
import com.garmevik.bruxism.ui.components.previousRecordOf
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal val SLEEP_TIME_CHART_LEFT = 8.dp
internal val SLEEP_TIME_CHART_RIGHT = 8.dp
internal val SLEEP_TIME_CHART_TOP = 8.dp
internal val SLEEP_TIME_CHART_BOTTOM = 8.dp
internal val SLEEP_TIME_CHART_HEIGHT = 140.dp

/**
 * Fixed zone for every clock time computed in this file, so times don't depend on the device's own
 * zone.
 */
private val BJT: ZoneId = ZoneId.of("Asia/Shanghai")

/** 纵轴上 minutes 离顶边的比例：越晚越靠上。 */
internal fun sleepTimeChartCardYFrac(axisMax: Int, axisSpan: Float, minutes: Float): Float =
    (axisMax - minutes) / axisSpan

/**
 * Whole values print with no decimals and others with one, in the default locale: 3.0 gives "3"
 * and 2.5 gives "2.5", and the separator may be a comma in some locales.
 */
internal fun formatTickValue(value: Float): String =
    if (value % 1f == 0f) value.toInt().toString() else "%.1f".format(value)

/** 北京时间 HH:mm */
internal fun formatBjtHm(epochMs: Long): String =
    Instant.ofEpochMilli(epochMs).atZone(BJT).let { "%02d:%02d".format(it.hour, it.minute) }

/** 渲染分享卡片，成功后交给信鸽发布页。 */
internal fun startShare(
    result: BruxismClient.AnalysisResult,
    scope: CoroutineScope,
    shareReady: MutableState<Boolean>,
    context: Context,
    alert: TrendAlert?,
    shareCardUri: MutableState<Uri?>,
    shareEditor: MutableState<Boolean>,
) {
    // shareReady works as a guard, so a call made while a render is still running returns without
    // doing anything.
    if (!shareReady.value) return
    shareReady.value = false
    scope.launch {
        val file = ShareCardRenderer.makeCardFile(context)
        // Only the rendering runs on the IO dispatcher; the state writes and the Toast resume on
        // the scope's own dispatcher.
        val ok = withContext(Dispatchers.IO) { renderShareCard(context, result, alert, file) }
        // Re-enabled before the outcome is checked, so both success and failure release the guard.
        shareReady.value = true
        if (ok) {
            // Setting the Uri and shareEditor makes ResultScreen replace its content with
            // PigeonEditorScreen on the next recomposition.
            shareCardUri.value = Uri.fromFile(file)
            shareEditor.value = true
        } else Toast.makeText(context, "分享图生成失败", Toast.LENGTH_SHORT).show()
    }
}

private fun shareToWeChat(
    context: Context, scope: CoroutineScope, result: BruxismClient.AnalysisResult,
    alert: TrendAlert?, scene: Int, wxSharing: MutableState<Boolean>,
) {
    // Checked before rendering, so no card file is made when WeChat is not installed.
    if (!WeChatClient.isAvailable(context)) {
        Toast.makeText(context, "未安装微信，无法分享", Toast.LENGTH_SHORT).show()
        return
    }
    wxSharing.value = true
    scope.launch {
        val file = ShareCardRenderer.makeCardFile(context)
        val ok = withContext(Dispatchers.IO) {
            // && short-circuits: the file is read and shareImage runs only after renderShareCard
            // returns true.
            renderShareCard(context, result, alert, file) &&
                WeChatClient.shareImage(context, file.readBytes(), "我的夜间磨牙检测报告", scene)
        }
        // 成功时等微信回调（shareResults）再结束
        if (!ok) {
            wxSharing.value = false
            Toast.makeText(context, "分享到微信失败", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Shared wrapper that gives every section the same outer padding, a bold title and an 8dp gap
 * before the caller's content.
 */
@Composable
private fun SectionCard(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Column(Modifier.padding(14.dp)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

@Composable
fun ResultScreen(model: BruxismViewModel, onBack: () -> Unit, onGoToProfile: () -> Unit) {
    // collectAsState makes this screen recompose on every change to the model's state.
    val state by model.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var selected by remember { mutableIntStateOf(0) }
    val history = state.history
    // result is null only when the selected index misses, history is empty and lastResult is null.
    val result = history.getOrNull(selected) ?: history.firstOrNull() ?: state.lastResult
    // Keyed on history and the shown job id, so switching entries or receiving new history
    // recomputes the alert.
    val alert = remember(history, result?.jobId) { computeTrendAlert(history, result?.jobId.orEmpty()) }
    val shareReady = remember { mutableStateOf(true) }
    val shareCardUri = remember { mutableStateOf<Uri?>(null) }
    val shareEditor = remember { mutableStateOf(false) }
    val wxShareChooser = remember { mutableStateOf(false) }
    val wxSharing = remember { mutableStateOf(false) }
    val yaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    // Keyed on Unit, so the effect is created once and its disposal runs when this screen leaves
    // composition.
    DisposableEffect(Unit) { ReleaseYaPlayerOnDispose(yaPlayer) }
    // Runs again each time the shown job id changes, and polling starts only once a result exists.
    LaunchedEffect(result?.jobId) { if (result != null) model.ensureClipsPolling() }
    LaunchedEffect(Unit) {
        // Collected while the screen is composed; results are ignored when no WeChat share is
        // pending or when they are stale, and errCode 0 counts as shared while any other code
        // counts as cancelled.
        WeChatClient.shareResults.collect {
            if (wxSharing.value && !it.isStale) {
                wxSharing.value = false
                Toast.makeText(context, if (it.errCode == 0) "已分享到微信" else "已取消分享", Toast.LENGTH_SHORT).show()
            }
        }
    }

    val cardUri = shareCardUri.value
    // The editor replaces the whole screen; closing and posting both just clear shareEditor and
    // leave shareCardUri set.
    if (shareEditor.value && cardUri != null) {
        PigeonEditorScreen(
            onClose = { shareEditor.value = false },
            onPosted = { shareEditor.value = false },
            initialImageUris = listOf(cardUri),
        )
        // Returns before the top bar and the chooser dialog are drawn, though their remembered
        // state is kept.
        return
    }

    Column(Modifier.fillMaxSize()) {
        // ResultScreenBackIcon and ResultScreenActionIcons return callables that run at once
        // inside the slot lambdas; the action icons appear only when a result exists.
        CompactTopBar(
            navigationIcon = { ResultScreenBackIcon(onBack)() },
            title = { Text("检测结果", color = Color(0xFFFFFDD0), fontWeight = FontWeight.Bold) },
            actions = {
                if (result != null) ResultScreenActionIcons(wxSharing, wxShareChooser, result, scope, shareReady, context, alert, shareCardUri, shareEditor)()
            },
        )
        // return@Column leaves the outer Column, so the WeChat chooser block at its end is skipped
        // as well.
        if (result == null) {
            Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("还没有检测结果", fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Text("在「检测」页录音或导入音频，分析完成后在这里查看", fontSize = 13.sp)
                TextButton(onClick = onGoToProfile) { Text("去「我的」登录，换手机也不丢记录") }
            }
            return@Column
        }
        val clips = state.clipsByJob[result.jobId]
        // Exclusions are subtracted from the raw counts: 5 episodes and 30 micros with exclusions
        // (2, 8) show as 3 and 22.
        val (exEpisodes, exMicros) = model.exclusionFor(result.jobId, result.recordingStartedAt, clips)
        val adjEpisodes = result.episodes - exEpisodes
        val adjMicros = result.micros - exMicros
        val nightKey = NightKey.ofResult(result.recordingStartedAt, result.savedAt)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // 概要：等级配色 + 较上一条的变化
            val colors = microTierColors(microTierOf(adjMicros))
            Card(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                colors = CardDefaults.cardColors(containerColor = colors.container),
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text("${formatNightKeyLabel(nightKey)} 夜间检测", fontSize = 13.sp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("$adjMicros", color = colors.number, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                        val prev = previousRecordOf(history, result)
                        // The previous record gets the same exclusion, so both sides are adjusted
                        // counts: 22 now against 25 − 3 = 22 before passes 0, and no previous
                        // record passes null.
                        DeltaArrow(prev?.let { adjMicros - (it.micros - model.exclusionFor(it.jobId, it.recordingStartedAt, state.clipsByJob[it.jobId]).second) })
                        Spacer(Modifier.width(6.dp))
                        Text("次咬合微动", fontSize = 14.sp)
                    }
                    Text("磨牙发作段 $adjEpisodes 次 · 录音时长 ${"%.1f".format(result.durationMinutes)} 分钟", fontSize = 13.sp)
                    if (exEpisodes > 0) Text("已排除误报 $exEpisodes 段（$exMicros 次微动）", fontSize = 12.sp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("睡前备注", fontSize = 12.sp)
                        NightNotesSection(nightKey, state.nightNotes, SetNightNoteAction(model, nightKey), compact = true)
                    }
                }
            }
            // A NONE alert is handled like no alert; only IMPROVED is drawn green and every other
            // kind red.
            if (alert != null && alert.kind != AlertKind.NONE) {
                val good = alert.kind == AlertKind.IMPROVED
                Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    content = ResultScreenCardContent(good, if (good) Color(0xFF43A047) else Color(0xFFE53935),
                        alert, result, scope, shareReady, context, alert, shareCardUri, shareEditor))
            }
            if (result.details.isNotEmpty()) SectionCard("本晚发作分布") {
                // A detail is hidden when its start lies within SAME_SEGMENT_TOLERANCE_SECONDS of
                // any excluded start.
                val excluded = model.excludedStartSeconds(result.jobId, result.recordingStartedAt, clips)
                val shown = result.details.filter { d ->
                    excluded.none { abs(it - d.start) <= ClipFeedbackResolution.SAME_SEGMENT_TOLERANCE_SECONDS }
                }
                // Clamped to at least 1 second, so the chart never receives a zero duration.
                val durSec = result.durationSeconds.coerceAtLeast(1)
                // With no recorded start, the start is worked back from savedAt: a savedAt of
                // 10,000,000 ms and 3,600 s gives 6,400,000 ms.
                val startMs = if (result.recordingStartedAt > 0) result.recordingStartedAt else result.savedAt - durSec * 1000L
                val cs = MaterialTheme.colorScheme
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    NightEpisodeChartCardContent(24.dp, 12.dp, 140.dp, 8.dp, 20.dp,
                        (result.details.maxOf { it.micros }).coerceAtLeast(1), durSec / 3600, startMs, 40.dp, durSec,
                        cs.onSurfaceVariant, shown, cs.outlineVariant, cs.error)(this)
                }
            }
            SectionCard("节律趋势") {
                Row {
                    for (d in TrendNights.ALLOWED_DAYS) {
                        FilterChip(selected = state.trendDays == d, onClick = { model.setTrendDays(d) },
                            label = { Text("近${d}晚") }, modifier = Modifier.padding(end = 6.dp))
                    }
                }
                val trend = state.trend
                // Nothing below the range chips is drawn until a trend is available.
                if (trend != null) {
                    TrendChartCanvas(trend.data, Color(0xFFE53935), Color(0xFF4285F4), Modifier.fillMaxWidth().height(120.dp).padding(8.dp))
                    Text("红：发作段 · 蓝：咬合微动 · 有数据 ${trend.summary.nightsWithData} 晚，平均每晚微动 ${trend.summary.avgMicrosPerNight} 次", fontSize = 12.sp)
                    // 入睡时间：每晚取该晚第一条录音的开始时刻
                    val points = trend.data.map { day ->
                        val r = history.filter { it.recordingStartedAt > 0 && NightKey.of(it.recordingStartedAt) == day.date }.minByOrNull { it.recordingStartedAt }
                        // Only records with a real start time count, and the earliest one sets
                        // that night's bedtime; a night without one gets a null minute and no dot.
                        val t = r?.let { Instant.ofEpochMilli(it.recordingStartedAt).atZone(BJT) }
                        // A start before noon counts as after midnight and gets 1440 added, so
                        // 00:30 becomes 1470 and sits above 23:00 (1380) on the same axis.
                        val after = t != null && t.hour < 12
                        // substring(5) drops the first five characters of day.date to make the
                        // label.
                        SleepNightPoint(day.date.substring(5), t?.let { (it.hour * 60 + it.minute + if (after) 1440 else 0).toFloat() }, after)
                    }
                    val mins = points.mapNotNull { it.minutes }
                    // The axis always spans at least 1200 to 1560 minutes (20:00 to 02:00) and
                    // widens to fit every point: points at 1320 and 1590 give an axis from 1200 to
                    // 1590.
                    val axisMin = minOf(20 * 60, mins.minOrNull()?.toInt() ?: 1440)
                    val axisMax = maxOf(26 * 60, mins.maxOrNull()?.toInt() ?: 0)
                    // Nights match through NightKey.ofResult, which can use savedAt, while bedtime
                    // dots need recordingStartedAt, so a record can count in the average without
                    // producing a dot.
                    val nights = history.filter { r -> trend.data.any { NightKey.ofResult(r.recordingStartedAt, r.savedAt) == it.date } }
                    // average() of an empty list is NaN, which falls back to 0.0 hours; durations
                    // of 7200 s and 21600 s average 4.0 hours over 2 nights.
                    val stat = DailySleepStat(nights.map { it.durationSeconds / 3600.0 }.average().takeIf { !it.isNaN() } ?: 0.0, nights.size)
                    Spacer(Modifier.height(8.dp))
                    Text("入睡时间（亥时 21–23 点 · 子时 23–1 点）", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    // The span is never zero because axisMax ≥ 1560 > 1200 ≥ axisMin;
                    // sleepTimeChartCardYFrac maps axisMax to 0 and axisMin to 1.
                    SleepTimeChartCanvas(points, axisMin, axisMax, (axisMax - axisMin).toFloat())
                    Text("平均录音 ${"%.1f".format(stat.avgHours)} 小时（${stat.nights} 晚）", fontSize = 12.sp)
                }
            }
            SectionCard("发作片段") {
                // The old player is released before a new one is made, so repeated taps keep at
                // most one; MediaPlayer.create returns null on failure, which leaves the holder
                // null.
                TextButton(onClick = {
                    yaPlayer.value?.release()
                    yaPlayer.value = MediaPlayer.create(context, R.raw.ya)?.apply { start() }
                }) { Text("听听磨牙声示例") }
                if (clips.isNullOrEmpty()) Text("片段生成中，稍后自动刷新", fontSize = 12.sp)
                // Clips are sorted by rank, and feedback is looked up by job id and then rank; the
                // second argument joins the job id and rank with '#'.
                clips.orEmpty().sortedBy { it.rank }.forEach { clip ->
                    ClipRow(clip, "${result.jobId}#${clip.rank}", state.clipFeedback[result.jobId]?.get(clip.rank)) {
                        model.setClipFeedback(result.jobId, clip.rank, it)
                    }
                }
            }
            SectionCard("历史记录") {
                // Rows use their list position, the same index that selected holds.
                history.forEachIndexed { i, r ->
                    Row(Modifier.fillMaxWidth().clickable { selected = i }, verticalAlignment = Alignment.CenterVertically) {
                        // The time shown is the recording start when there is one, otherwise
                        // savedAt.
                        val t = if (r.recordingStartedAt > 0) r.recordingStartedAt else r.savedAt
                        Text("${formatNightKeyLabel(NightKey.ofResult(r.recordingStartedAt, r.savedAt))} ${formatBjtHm(t)} · 发作 ${r.episodes} 次 · 微动 ${r.micros} 次",
                            fontSize = 13.sp, fontWeight = if (r.jobId == result.jobId) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.weight(1f))
                        // selected goes back to 0 whichever row was deleted, so the view moves to
                        // the first entry instead of keeping an index that now points at a shifted
                        // row.
                        IconButton(onClick = { model.deleteHistoryItem(i); selected = 0 }) {
                            Icon(Icons.Default.Delete, contentDescription = "删除记录")
                        }
                    }
                }
            }
            SectionCard("分析报告") { Text(result.reportText, fontSize = 12.sp) }
        }
        // Drawn after the scrolling content; the Moments button is left out (dismissButton is
        // null) when canShareTimeline returns false.
        if (wxShareChooser.value) {
            // send closes the chooser before starting the share, so the dialog is gone while the
            // card renders.
            val send = { scene: Int ->
                wxShareChooser.value = false
                shareToWeChat(context, scope, result, alert, scene, wxSharing)
            }
            AlertDialog(
                onDismissRequest = { wxShareChooser.value = false },
                title = { Text("分享到微信") },
                confirmButton = { TextButton(onClick = { send(SendMessageToWX.Req.WXSceneSession) }) { Text("微信好友") } },
                dismissButton = if (!WeChatClient.canShareTimeline(context)) null else {
                    { TextButton(onClick = { send(SendMessageToWX.Req.WXSceneTimeline) }) { Text("朋友圈") } }
                },
            )
        }
    }
}
