/*
 * Builds a post editor screen where the user enters up to 120 characters of text, picks up to nine
 * images and optionally records one voice clip of at most 60 seconds, then publishes them. The
 * composable keeps all editing state in remembered Compose state and hands setter lambdas to the
 * top-level helpers startRec, stopRec and publish, which write their results back through those
 * lambdas. A voice take starts in startRec, which creates the cache file and the MediaRecorder. It
 * ends through the one-second timer or a manual stop in stopRec, which keeps or discards the file.
 * publish uploads the images in order, then the voice, and then creates the post; if the server
 * asks for a phone number, a dialog opens whose success path calls publish again.
 */
package com.garmevik.bruxism.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.widget.Toast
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.garmevik.bruxism.api.CloudStorage
import com.garmevik.bruxism.api.PigeonClient
import com.garmevik.bruxism.ui.components.BindPhoneDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

/**
 * Limits enforced in the UI: the picker trims picks to the slots left out of nine, the text field
 * refuses edits beyond 120 characters, and the timer stops a take once its counter reaches 60.
 */
private const val MAX_IMAGES = 9
private const val MAX_TEXT = 120
private const val MAX_VOICE_SEC = 60

/**
 * 发布页。
 *
 * - 支持 0..9 张图片：从系统相册多选（GetMultipleContents）。
 * - 支持可选语音心得（≤ 60 秒）：MediaRecorder 录制，AAC M4A，发布时上传到云存储。
 * - 文字/图片/语音至少一项，文字可空。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PigeonEditorScreen(
    onClose: () -> Unit,
    onPosted: () -> Unit,
    initialText: String = "",
    initialImageUris: List<Uri> = emptyList(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Created once while the screen is in composition and reused by every publish call, including
    // the retry after phone binding.
    val client = remember { PigeonClient(context) }

    var text by remember { mutableStateOf(initialText) }
    var imageUris by remember { mutableStateOf(initialImageUris) }
    var error by remember { mutableStateOf<String?>(null) }
    // voiceFile is set as soon as a take starts, so during recording it points at an unfinished
    // file; voiceDuration is written only by stopRec.
    var voiceFile by remember { mutableStateOf<File?>(null) }
    var voiceDuration by remember { mutableIntStateOf(0) }
    var recording by remember { mutableStateOf(false) }
    var recordSec by remember { mutableIntStateOf(0) }
    // startRec sets recorder and recording together and stopRec clears them together, so a
    // non-null recorder means a live take.
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var publishing by remember { mutableStateOf(false) }
    // 发布抛出 NeedPhoneException 时置 true，弹出绑定手机号弹窗（服务端实名校验）
    var needPhone by remember { mutableStateOf(false) }

    // 录音计时器
    LaunchedEffect(recording) {
        // Keyed on recording, so the loop restarts whenever the flag flips, and a stop that clears
        // the flag ends the running loop; the check after each delay also exits if the flag
        // changed within that second. Example: a take stopped after 12 ticks leaves recordSec at
        // 12, which stopRec turns into the duration.
        if (recording) {
            recordSec = 0
            for (sec in 1..MAX_VOICE_SEC) {
                delay(1000)
                if (!recording) return@LaunchedEffect
                recordSec = sec
                // At tick 60 the timer calls stopRec itself with recordSec 60; the loop ends
                // afterwards anyway because 60 is its last value.
                if (sec >= MAX_VOICE_SEC) {
                    // 自动结束
                    stopRec(context, recorder, { recorder = it }, { recording = it }, { voiceFile = it },
                        voiceFile, recordSec) {
                        voiceDuration = it
                    }
                    Toast.makeText(context, "已达 60 秒上限，自动结束", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Reached only when the permission was missing; on grant the take starts immediately without a
    // second tap.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startRec(context, { voiceFile = it }, { recorder = it }, { recording = it }, { recordSec = it }, { error = it })
        } else {
            Toast.makeText(context, "需要麦克风权限才能录音", Toast.LENGTH_SHORT).show()
        }
    }

    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val remain = MAX_IMAGES - imageUris.size
        if (remain <= 0) {
            Toast.makeText(context, "最多 $MAX_IMAGES 张图片", Toast.LENGTH_SHORT).show()
            return@rememberLauncherForActivityResult
        }
        imageUris = imageUris + uris.take(remain)
    }

    // 实名弹窗：发布要求绑定手机号时由代码触发
    if (needPhone) {
        // On successful binding the dialog closes and publish runs once more with the text, images
        // and voice from the current composition.
        BindPhoneDialog(
            onDismiss = { needPhone = false },
            onBound = {
                needPhone = false
                // 绑定成功后自动重试一次发布
                publish(scope, text, imageUris, voiceFile, { error = it }, { publishing = it },
                    context, client, onPosted, voiceDuration, { needPhone = it })
            },
            subtitle = "发布动态需要在信鸽社区实名（绑定手机号）。手机号仅用于账号安全与登录，不会公开展示。"
        )
    }

    // 退出时记得釋放录音资源
    DisposableEffect(Unit) {
        // The lambda reads the recorder state at disposal time, so it stops and releases whichever
        // take is live when the screen leaves; each call is wrapped separately so a failing stop
        // still lets release run.
        onDispose {
            recorder?.let { try { it.stop() } catch (e: Exception) {}
                try { it.release() } catch (e: Exception) {}
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("发布") },
                navigationIcon = { Text("关闭", modifier = Modifier.clickable(enabled = !publishing) { onClose() }) },
                actions = {
                    Text(
                        if (publishing) "发布中" else "发布",
                        color = Color(0xFF3B82F6),
                        // Publishing waits for a running voice take to be stopped, so no
                        // unfinished file goes out.
                        modifier = Modifier.clickable(enabled = !publishing && !recording) {
                            // Same call as the bottom button; disabling the action while
                            // publishing prevents a second concurrent upload.
                            publish(scope, text, imageUris, voiceFile, { error = it }, { publishing = it },
                                context, client, onPosted, voiceDuration, { needPhone = it })
                        }
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF9E9E9E),
                    titleContentColor = Color(0xFFFFFDD0),
                ),
            )
        }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // 文字（可空）
            OutlinedTextField(
                value = text,
                onValueChange = { if (it.length <= MAX_TEXT) text = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("写点什么……") },
                maxLines = 6,
                minLines = 3,
            )
            // Counts the raw, untrimmed text. Edits that would pass 120 characters are rejected
            // whole, so pasting 5 characters into 118 leaves the text at 118 instead of cutting it
            // to 120.
            Text(
                "${text.length}/$MAX_TEXT",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                modifier = Modifier.align(Alignment.End),
            )
            Spacer(Modifier.height(16.dp))

            // 图片
            if (imageUris.isNotEmpty()) {
                Text("图片（${imageUris.size}/$MAX_IMAGES）", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // 简单 grid 预览，每行 3 张
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Lays images out three per row; for example, 7 images give rows of 3, 3 and
                    // 1.
                    imageUris.chunked(3).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            row.forEach { uri ->
                                Box(Modifier.weight(1f).aspectRatio(1f)) {
                                    AsyncImage(
                                        model = uri,
                                        contentDescription = "已选图片",
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .clip(RoundedCornerShape(8.dp)),
                                        contentScale = ContentScale.Crop,
                                    )
                                    // Removal uses list minus, which drops only the first equal
                                    // Uri; clickable comes before padding, so the whole 22 dp
                                    // circle is the touch target.
                                    Icon(
                                        imageVector = Icons.Filled.Cancel,
                                        contentDescription = "移除",
                                        tint = Color.White,
                                        modifier = Modifier
                                            .align(Alignment.TopEnd)
                                            .size(22.dp)
                                            .clip(CircleShape)
                                            .background(Color(0x99000000))
                                            .clickable { imageUris = imageUris - uri }
                                            .padding(2.dp),
                                    )
                                }
                            }
                            // Fills a short last row with weighted spacers so each thumbnail keeps
                            // a third of the width; a row of one image gets two spacers.
                            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
            // Stays enabled at nine images; the picker callback then refuses with a toast.
            OutlinedButton(onClick = { imagePicker.launch("image/*") }, enabled = !publishing) {
                Text("添加图片")
            }
            Spacer(Modifier.height(20.dp))

            // 语音（可空）
            Text("语音心得（≤60 秒，可选）", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
            ) {
                Row(modifier = Modifier.padding(12.dp)) {
                    // One button toggles the take: while recording it stops it, otherwise it
                    // checks RECORD_AUDIO and either requests it or starts recording directly. The
                    // button is not tied to the recording flag, so a running take can always be
                    // stopped.
                    Button(enabled = !publishing, onClick = {
                        if (recording) {
                            stopRec(context, recorder, { recorder = it }, { recording = it },
                                { voiceFile = it }, voiceFile, recordSec) { voiceDuration = it }
                        } else {
                            if (ContextCompat.checkSelfPermission(
                                    context, Manifest.permission.RECORD_AUDIO
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                micPermission.launch(Manifest.permission.RECORD_AUDIO)
                            } else {
                                startRec(context, { voiceFile = it }, { recorder = it },
                                    { recording = it }, { recordSec = it }, { error = it })
                            }
                        }
                    }) { Text(if (recording) "停止 ${recordSec}s" else "录音") }
                }
            }

            // Shows the latest message from validation, a recorder start failure or a failed
            // publish; publish clears it on each attempt that passes validation.
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }

            Spacer(Modifier.height(28.dp))

            // Third entry into publish, next to the top-bar action and the dialog retry, with the
            // same enabled rule as the top-bar action.
            Button(
                onClick = {
                    publish(scope, text, imageUris, voiceFile, { error = it }, { publishing = it },
                        context, client, onPosted, voiceDuration, { needPhone = it })
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !publishing && !recording,
                shape = RoundedCornerShape(26.dp),
            ) { Text("发布") }
            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * Ends the running take and decides whether to keep it, returning at once when no recorder exists.
 * State is cleared before stop and release, so a throwing stop still leaves the screen out of
 * recording mode. A file of at least 2000 bytes is kept with its duration clamped to 1..60; for
 * example, recordSec 0 with a 3000-byte file gives 1 s. Otherwise the file is deleted and
 * voiceFile and the duration are reset.
 */
internal fun stopRec(
    context: Context,
    recorder: MediaRecorder?,
    setRecorder: (MediaRecorder?) -> Unit,
    setRecording: (Boolean) -> Unit,
    setVoiceFile: (File?) -> Unit,
    voiceFile: File?,
    recordSec: Int,
    setVoiceDuration: (Int) -> Unit,
) {
    recorder ?: return
    setRecorder(null)
    setRecording(false)
    try { recorder.stop() } catch (_: Exception) {}
    try { recorder.release() } catch (_: Exception) {}
    // 文件过小视为无效录音
    if (voiceFile != null && voiceFile.exists() && voiceFile.length() >= 2000L) {
        val duration = recordSec.coerceIn(1, MAX_VOICE_SEC)
        setVoiceDuration(duration)
        Toast.makeText(context, "语音已录制 $duration 秒", Toast.LENGTH_SHORT).show()
    } else {
        voiceFile?.delete()
        setVoiceFile(null)
        setVoiceDuration(0)
        Toast.makeText(context, "录音太短，已取消", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Creates a new .m4a in cacheDir/pigeon_voice, named by the current time, and configures
 * MediaRecorder in the order it requires: source, output format, encoder, file, then prepare and
 * start. The state setters run only after start succeeds, so on any failure recording stays off,
 * the partly built recorder is released and the message goes to the error slot. A successful start
 * replaces voiceFile with the new file.
 */
internal fun startRec(
    context: Context,
    setVoiceFile: (File?) -> Unit,
    setRecorder: (MediaRecorder?) -> Unit,
    setRecording: (Boolean) -> Unit,
    setRecordSec: (Int) -> Unit,
    setError: (String?) -> Unit,
) {
    var created: MediaRecorder? = null
    try {
        val dir = File(context.cacheDir, "pigeon_voice").apply { mkdirs() }
        val outFile = File(dir, "voice_${System.currentTimeMillis()}.m4a")
        val mr = MediaRecorder().also { created = it }
        mr.setAudioSource(MediaRecorder.AudioSource.MIC)
        mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mr.setOutputFile(outFile.absolutePath)
        mr.prepare()
        mr.start()
        setVoiceFile(outFile)
        setRecorder(mr)
        setRecording(true)
        setRecordSec(0)
    } catch (e: Exception) {
        runCatching { created?.release() }
        setError("录音启动失败: ${e.message}")
    }
}

/**
 * Validation looks at the text after trimming, so whitespace-only text with no images and no voice
 * is refused before any network work, and the trimmed text is what gets posted.
 */
internal fun publish(
    scope: CoroutineScope,
    rawText: String,
    imageUris: List<Uri>,
    voiceFile: File?,
    setError: (String?) -> Unit,
    setPublishing: (Boolean) -> Unit,
    context: Context,
    client: PigeonClient,
    onPosted: () -> Unit,
    voiceDuration: Int,
    setNeedPhone: (Boolean) -> Unit,
) {
    val t = rawText.trim()
    if (t.isEmpty() && imageUris.isEmpty() && voiceFile == null) {
        setError("写点什么再发布吧（文字/图片/语音至少一项）")
        return
    }
    setError(null)
    setPublishing(true)
    // Runs in the screen's remembered scope, so leaving the screen cancels an upload in progress.
    scope.launch {
        try {
            val uploaded = ArrayList<String>()
            // Uploads one image at a time in the chosen order, so the URL list keeps the display
            // order; the first failure throws and no post is created.
            for (uri in imageUris) {
                uploaded += CloudStorage.uploadPostImage(context, uri).getOrElse {
                    throw Exception("图片上传失败: ${it.message}")
                }
            }
            // Without a voice clip the post goes out with an empty URL and 0 seconds; with one,
            // the seconds value is at least 1.
            var voiceUrl = ""
            var seconds = 0
            if (voiceFile != null) {
                val vUri = Uri.fromFile(voiceFile)
                voiceUrl = CloudStorage.uploadPostVoice(context, vUri).getOrElse {
                    throw Exception("语音上传失败: ${it.message}")
                }
                seconds = voiceDuration.coerceAtLeast(1)
            }
            client.createPost(t, uploaded, voiceUrl, seconds)
            setPublishing(false)
            onPosted()
        } catch (e: PigeonClient.NeedPhoneException) {
            // 服务端要求实名：触发绑定手机号弹窗
            setPublishing(false)
            // This handler sits before the general one, so a phone-binding demand opens the dialog
            // instead of showing an error.
            setNeedPhone(true)
        } catch (e: Exception) {
            setPublishing(false)
            // Upload failures arrive with the prefixed messages built above; an exception without
            // a message falls back to the generic text.
            setError(e.message ?: "发布失败")
        }
    }
}
