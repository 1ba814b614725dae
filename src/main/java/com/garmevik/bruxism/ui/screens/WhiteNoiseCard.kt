/*
 * Lets the user pick a white-noise track and a length of 15, 30 or 60 minutes, plays it through
 * WhiteNoiseService, and can have recording start when playback ends. WhiteNoiseCard keeps every
 * piece of state in remembered MutableState holders and hands them to the top-level functions,
 * which read and write them directly. startPlay and switchSound both end in doStart, which
 * downloads the track once, wakes RecordingService when auto-record is on, starts playback and
 * runs a one-second countdown in a coroutine. The playSession counter is the shared token that
 * makes an older countdown give way to a newer start, while stopPlay ends a countdown by clearing
 * playing.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmevik.bruxism.MicPermission
import com.garmevik.bruxism.R
import com.garmevik.bruxism.RecordingService
import com.garmevik.bruxism.WhiteNoiseService
import com.garmevik.bruxism.api.BackendConfig
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// 白噪音音效：首次播放时从后端下载到 filesDir/sounds/<id>.mp3（WhiteNoiseService 从那里读）
internal val SOUNDS = listOf(
    SoundOption("zhongyu", "中雨", soundUrl("zhongyu"), R.drawable.zhongyu),
    SoundOption("xiyu", "细雨", soundUrl("xiyu"), R.drawable.xiyu),
    SoundOption("xiaohe", "小河", soundUrl("xiaohe"), R.drawable.xiaohe),
    SoundOption("yueye", "月夜", soundUrl("yueye"), R.drawable.yueye),
)

/**
 * The id is both the file name on the server and in the local cache, so ids must stay unique
 * across SOUNDS; "xiyu", for example, maps to BASE_URL/sounds/xiyu.mp3 and to
 * filesDir/sounds/xiyu.mp3.
 */
private fun soundUrl(id: String) = "${BackendConfig.BASE_URL}/sounds/$id.mp3"

internal fun isPlaying(playing: MutableState<Boolean>) = playing.value
internal fun isDownloading(downloading: MutableState<Boolean>) = downloading.value
internal fun isAutoRecord(autoRecord: MutableState<Boolean>) = autoRecord.value
internal fun getSelectedSound(selected: MutableState<SoundOption>) = selected.value
internal fun setSelectedSound(selected: MutableState<SoundOption>, sound: SoundOption) { selected.value = sound }
internal fun setDurationMin(durationMin: MutableState<Int>, minutes: Int) { durationMin.value = minutes }
internal fun setShowPermModeDialog(show: MutableState<Boolean>, value: Boolean) { show.value = value }
internal fun setShowPermReasonDialog(show: MutableState<Boolean>, value: Boolean) { show.value = value }
internal fun setShowPermSilentDialog(show: MutableState<Boolean>, value: Boolean) { show.value = value }

// 自动录制开关：打开需要麦克风权限；拒绝后的静默期内改为引导去系统设置
internal fun onToggleAuto(
    context: Context, autoRecord: MutableState<Boolean>, showPermModeDialog: MutableState<Boolean>,
    showPermSilentDialog: MutableState<Boolean>, showPermReasonDialog: MutableState<Boolean>, checked: Boolean,
) {
    // Switching off is always applied, but switching on is applied only when the microphone is
    // already granted. Otherwise autoRecord stays unchanged and one dialog opens. It is the silent
    // dialog when MicPermission reports the silent window, and the reason dialog in every other
    // case; the reason dialog's grant button is given permLauncher, whose callback sets autoRecord
    // from the result.
    if (!checked || MicPermission.isGranted(context)) autoRecord.value = checked
    else if (MicPermission.inSilentWindow(context)) setShowPermSilentDialog(showPermSilentDialog, true)
    else setShowPermReasonDialog(showPermReasonDialog, true)
}

// 开启了自动录制却没有麦克风权限时先弹权限提示，否则直接开始
internal fun startPlay(
    context: Context, playing: MutableState<Boolean>, downloading: MutableState<Boolean>, autoRecord: MutableState<Boolean>,
    scope: CoroutineScope, selected: MutableState<SoundOption>, durationMin: MutableState<Int>, remainingSec: MutableState<Int>,
    playSession: MutableState<Int>, showPermModeDialog: MutableState<Boolean>,
) {
    // The auto-record flag is read here and passed to doStart by value, so later toggles do not
    // affect this session. With auto-record on but no microphone grant, nothing starts until the
    // mode dialog is answered.
    if (isAutoRecord(autoRecord) && !MicPermission.isGranted(context)) setShowPermModeDialog(showPermModeDialog, true)
    else doStart(scope, selected, downloading, context, durationMin, remainingSec, playSession, playing, isAutoRecord(autoRecord))
}

/**
 * Does not change playSession. A running countdown ends because it checks playing at the top of
 * each loop, up to one second later.
 */
internal fun stopPlay(context: Context, playing: MutableState<Boolean>, remainingSec: MutableState<Int>) {
    context.startService(Intent(context, WhiteNoiseService::class.java).setAction(WhiteNoiseService.ACTION_STOP))
    playing.value = false
    remainingSec.value = 0
}

// 播放中换音效：按新音效重新开始本次播放
internal fun switchSound(
    context: Context, selected: MutableState<SoundOption>, playing: MutableState<Boolean>, downloading: MutableState<Boolean>,
    autoRecord: MutableState<Boolean>, scope: CoroutineScope, durationMin: MutableState<Int>, remainingSec: MutableState<Int>,
    playSession: MutableState<Int>, sound: SoundOption,
) {
    // The selection must be written before doStart reads it. doStart also bumps playSession, so
    // the previous track's countdown stops at its next check; no stop command is sent here.
    setSelectedSound(selected, sound)
    doStart(scope, selected, downloading, context, durationMin, remainingSec, playSession, playing, isAutoRecord(autoRecord))
}

/**
 * 下载（首次）所选音效，自动录制时先让 RecordingService 待命，再让 WhiteNoiseService 播放并倒计时；
 * playSession 区分每次播放，旧的倒计时见到新会话即退出。
 */
internal fun doStart(
    scope: CoroutineScope, selected: MutableState<SoundOption>, downloading: MutableState<Boolean>, context: Context,
    durationMin: MutableState<Int>, remainingSec: MutableState<Int>, playSession: MutableState<Int>,
    playing: MutableState<Boolean>, autoRecord: Boolean,
) {
    val sound = getSelectedSound(selected)
    // Prefix increment stores and returns the new value. With playSession at 3 this session is 4;
    // a later start makes it 5, and every check against 4 in this coroutine then treats it as
    // superseded.
    val session = ++playSession.value
    scope.launch {
        downloading.value = true
        // The download blocks on network and file IO, so it runs on the IO dispatcher while the
        // state writes stay on the scope's dispatcher.
        val ok = withContext(Dispatchers.IO) { downloadSound(context, sound) }
        downloading.value = false
        // A superseded session returns quietly even when its download succeeded; only a failed
        // download shows the toast.
        if (!ok || playSession.value != session) {
            if (!ok) Toast.makeText(context, "音效下载失败，请检查网络后重试", Toast.LENGTH_SHORT).show()
            return@launch
        }
        if (autoRecord) {
            // RecordingService gets its prepare action before WhiteNoiseService is asked to play,
            // and only when auto-record was on at start.
            context.startForegroundService(Intent(context, RecordingService::class.java).setAction(RecordingService.ACTION_PREPARE))
        }
        context.startForegroundService(
            Intent(context, WhiteNoiseService::class.java).setAction(WhiteNoiseService.ACTION_PLAY)
                .putExtra(WhiteNoiseService.EXTRA_SOUND, sound.id)
                .putExtra(WhiteNoiseService.EXTRA_DURATION_MIN, durationMin.value)
                .putExtra(WhiteNoiseService.EXTRA_AUTO_RECORD, autoRecord)
        )
        playing.value = true
        // The countdown is in seconds from the duration read here: 15 minutes gives 900 ticks.
        // Changing the duration during play does not alter it.
        remainingSec.value = durationMin.value * 60
        while (playing.value && playSession.value == session && remainingSec.value > 0) {
            delay(1000)
            // This is checked again after the delay because a newer start may have replaced the
            // session during the wait. Without it, the old loop would take one second off the new
            // session's counter.
            if (playSession.value == session) remainingSec.value -= 1
        }
        // Only the owning session clears playing, so a superseded coroutine cannot end a newer
        // one's display.
        if (playSession.value == session) playing.value = false
    }
}

private fun downloadSound(context: Context, sound: SoundOption): Boolean {
    // File.length() is 0 for a missing file, so any non-empty file counts as downloaded and no
    // request is made.
    val file = File(File(context.filesDir, "sounds"), "${sound.id}.mp3")
    if (file.length() > 0) return true
    return try {
        file.parentFile?.mkdirs()
        // The return inside use is a non-local return from downloadSound that still closes the
        // response. Any exception, including a missing body, yields false.
        OkHttpClient().newCall(Request.Builder().url(sound.url).build()).execute().use { resp ->
            if (!resp.isSuccessful) return false
            // Bytes go to a .part file and reach the real name only through renameTo, whose result
            // is the function's result. An interrupted transfer therefore never leaves a partial
            // file that the length check above would accept.
            val part = File(file.path + ".part")
            part.outputStream().use { resp.body!!.byteStream().copyTo(it) }
            part.renameTo(file)
        }
    } catch (_: Exception) { false }
}

/**
 * The RowScope labels fill TextButton content, and the plain ones fill the AlertDialog title and
 * text slots below.
 */
internal val PermReasonGrantLabel: @Composable RowScope.() -> Unit = { Text("去授权") }
internal val PermSilentTitle: @Composable () -> Unit = { Text("麦克风权限已关闭") }
internal val PermSilentText: @Composable () -> Unit = {
    Text("录音和自动录制需要麦克风权限，请在系统设置 → 权限中允许牙夜静使用麦克风。")
}
internal val PermModeSettingsLabel: @Composable RowScope.() -> Unit = { Text("去设置") }
internal val PermModePlayAnywayLabel: @Composable RowScope.() -> Unit = { Text("仍然播放") }
internal val PermModeTitle: @Composable () -> Unit = { Text("自动录制无法开始") }
internal val PermModeText: @Composable () -> Unit = {
    Text("麦克风权限已被关闭，播放结束后将无法自动录制。可去系统设置重新允许，或只播放白噪音。")
}

// 白噪音卡片：选音效与时长，播放/停止，可选播放结束后自动录制
@Composable
internal fun WhiteNoiseCard(showPermSilentDialog: MutableState<Boolean>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps these holders across recompositions only. When the card leaves the
    // composition, they start over from the first track, 15 minutes and session 0.
    val selected = remember { mutableStateOf(SOUNDS[0]) }
    val downloading = remember { mutableStateOf(false) }
    val playing = remember { mutableStateOf(false) }
    val autoRecord = remember { mutableStateOf(false) }
    val durationMin = remember { mutableStateOf(15) }
    val remainingSec = remember { mutableStateOf(0) }
    val playSession = remember { mutableStateOf(0) }
    val showPermModeDialog = remember { mutableStateOf(false) }
    val showPermReasonDialog = remember { mutableStateOf(false) }
    // The callback records the denial or clears it through MicPermission, then sets autoRecord to
    // the grant result, so a refused request leaves the switch off.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) MicPermission.clearDenied(context) else MicPermission.markDenied(context)
        autoRecord.value = granted
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("白噪音助眠", fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp),
                content = SoundRowContent(selected, downloading, playing, context, autoRecord, scope, durationMin, remainingSec, playSession))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(15, 30, 60).forEach { m ->
                    val onClick = DurationSetAction(m, durationMin)
                    // MinuteLabel(m) is a RowScope lambda, and passing this gives it the button's
                    // RowScope. The chosen duration is the filled Button and the others are
                    // outlined.
                    if (durationMin.value == m) Button(onClick, contentPadding = PaddingValues(horizontal = 12.dp)) { MinuteLabel(m)(this) }
                    else OutlinedButton(onClick, contentPadding = PaddingValues(horizontal = 12.dp)) { MinuteLabel(m)(this) }
                }
            }
            Row(Modifier.clickable(onClick = AutoRecordToggle(playing, autoRecord, context, showPermModeDialog, showPermSilentDialog, showPermReasonDialog)),
                verticalAlignment = Alignment.CenterVertically) {
                // The switch is locked while playing because doStart read the auto-record flag
                // when this session began.
                Switch(isAutoRecord(autoRecord), AutoRecordSwitchChange(playing, context, autoRecord, showPermModeDialog, showPermSilentDialog, showPermReasonDialog),
                    enabled = !isPlaying(playing))
                Spacer(Modifier.padding(4.dp))
                Text("播放结束后自动开始录制", fontSize = 13.sp)
            }
            Button(PlayButtonClick(playing, context, remainingSec, downloading, autoRecord, scope, selected, durationMin, playSession, showPermModeDialog),
                Modifier.fillMaxWidth(), enabled = !isDownloading(downloading)) { PlayButtonLabel(downloading, playing)(this) }
            // Shows minutes and zero-padded seconds, so 754 seconds reads as 12:34.
            if (isPlaying(playing)) Text("剩余 %d:%02d".format(remainingSec.value / 60, remainingSec.value % 60), fontSize = 12.sp)
        }
    }
    // Each dialog shows while its flag is true. showPermSilentDialog comes from the caller, so the
    // caller can also read or raise it.
    if (showPermReasonDialog.value) AlertDialog(
        onDismissRequest = DismissPermReason(showPermReasonDialog),
        confirmButton = { TextButton(RequestRecordPermission(permLauncher, showPermReasonDialog), content = PermReasonGrantLabel) },
        dismissButton = { TextButton(DismissPermReason(showPermReasonDialog), content = PermReasonNotNowLabel) },
        title = PermReasonTitle, text = PermReasonText,
    )
    if (showPermSilentDialog.value) AlertDialog(
        onDismissRequest = DismissPermSilent(showPermSilentDialog),
        confirmButton = { TextButton(PermSilentOpenSettingsAction(showPermSilentDialog, context), content = PermSilentSettingsLabel) },
        dismissButton = { TextButton(DismissPermSilent(showPermSilentDialog), content = PermSilentOkLabel) },
        title = PermSilentTitle, text = PermSilentText,
    )
    if (showPermModeDialog.value) AlertDialog(
        onDismissRequest = { setShowPermModeDialog(showPermModeDialog, false) },
        confirmButton = { TextButton(PermModeOpenSettingsAction(showPermModeDialog, context), content = PermModeSettingsLabel) },
        dismissButton = {
            TextButton(DismissAndStartAction(showPermModeDialog, autoRecord, scope, selected, downloading, context, durationMin, remainingSec, playSession, playing),
                content = PermModePlayAnywayLabel)
        },
        title = PermModeTitle, text = PermModeText,
    )
}
