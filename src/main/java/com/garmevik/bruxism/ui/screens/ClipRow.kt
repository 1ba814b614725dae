/*
 * Saves one clip's audio into the system Downloads folder and draws a single clip row with play or
 * pause, save and two labeling chips. saveClipToDownloads fetches the whole file into memory on
 * the IO dispatcher, then writes it either through MediaStore or as a plain file, depending on the
 * Android version, and finally switches to the main thread to show one toast that reports the
 * outcome. ClipRow keeps its state per clipId, seeded from ClipPlayer, and registers a listener
 * with ClipPlayer for as long as the row stays composed. While a clip plays, the row polls
 * ClipPlayer for progress.
 */
package com.garmevik.bruxism.ui.screens

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmevik.bruxism.ClipFeedbackResolution
import com.garmevik.bruxism.api.BruxismClient
import com.garmevik.bruxism.api.ClipPlayer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** 下载片段音频，存进系统「下载」目录。 */
internal suspend fun saveClipToDownloads(context: Context, clip: BruxismClient.ClipItem) {
    // The download and the write both run on the IO dispatcher, and any exception becomes false,
    // so the caller only ever sees a saved or not-saved result.
    val ok = withContext(Dispatchers.IO) {
        try {
            // An unsuccessful response or a missing body yields null, which ends the block with
            // false; use closes the response in every case.
            val bytes = OkHttpClient().newCall(Request.Builder().url(clip.url).build()).execute()
                .use { if (it.isSuccessful) it.body?.bytes() else null } ?: return@withContext false
            // From API 29 the bytes go into the MediaStore Downloads collection; older versions
            // write a file directly into the public Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, clip.filename)
                    put(MediaStore.Downloads.MIME_TYPE, "audio/mpeg")
                }
                // A null row from insert, or a null stream from openOutputStream, counts as a
                // failure and returns false.
                val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: return@withContext false
                context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return@withContext false
            } else {
                // The result of mkdirs is not checked; if the directory still cannot be written,
                // writeBytes throws and the catch turns that into false.
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
                File(dir, clip.filename).writeBytes(bytes)
            }
            true
        } catch (_: Exception) {
            false
        }
    }
    // The toast is shown back on the main thread once the IO work has finished.
    withContext(Dispatchers.Main) {
        Toast.makeText(context, if (ok) "已保存到「下载」：${clip.filename}" else "保存失败", Toast.LENGTH_SHORT).show()
    }
}

/** 一个发作片段：播放/暂停、保存、标注（误报 / 漏报）。 */
@Composable
internal fun ClipRow(clip: BruxismClient.ClipItem, clipId: String, label: String?, onLabel: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These holders are keyed on clipId, so when a different clip reuses this row they are seeded
    // again from ClipPlayer instead of keeping the earlier clip's values.
    val isActive = remember(clipId) { mutableStateOf(ClipPlayer.isActive(clipId)) }
    val playing = remember(clipId) { mutableStateOf(ClipPlayer.isPlaying(clipId)) }
    val progress = remember(clipId) { mutableFloatStateOf(0f) }
    // The listener is built from this clip's three holders and registered with ClipPlayer. The
    // same listener goes to the dispose result, and a change of clipId disposes it before a new
    // one is registered.
    DisposableEffect(clipId) {
        val listener = ClipRowListener(clipId, isActive, playing, progress)
        ClipPlayer.addListener(listener)
        ClipRowDisposeEffect(listener, clipId)
    }
    // This effect restarts whenever playing flips. While it is true, progress is sampled every 300
    // ms. When it turns false, the restarted loop exits at once and the bar keeps the last sampled
    // value.
    LaunchedEffect(playing.value) {
        while (playing.value) {
            progress.floatValue = ClipPlayer.progress(clipId)
            delay(300)
        }
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { ClipPlayer.toggle(clipId, clip.url) }) {
                Icon(if (playing.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (playing.value) "暂停片段 ${clip.rank}" else "播放片段 ${clip.rank}")
            }
            // Both times are shown with one decimal, so a startSeconds of 12.345 appears as 12.3s.
            Text("片段 ${clip.rank} · ${"%.1f".format(clip.startSeconds)}s–${"%.1f".format(clip.endSeconds)}s · 微动 ${clip.microCount} 次",
                fontSize = 13.sp, modifier = Modifier.weight(1f))
            // The save runs in the composition's coroutine scope, so it is cancelled if this row
            // leaves the composition.
            IconButton(onClick = { scope.launch(block = ClipRowSaveAction(context, clip)) }) {
                Icon(Icons.Default.Download, contentDescription = "保存片段 ${clip.rank}")
            }
        }
        // The bar appears only while ClipPlayer reports this clip as active, and it reads progress
        // through the lambda each time it draws.
        if (isActive.value) LinearProgressIndicator(progress = { progress.floatValue }, modifier = Modifier.fillMaxWidth())
        Row {
            // Tapping the chip that is already selected sends an empty string to clear the label;
            // tapping the other chip sends its own value. At most one chip can match label.
            for ((value, text) in listOf(ClipFeedbackResolution.LABEL_FALSE_POSITIVE to "误报", "missed" to "漏报")) {
                FilterChip(selected = label == value, onClick = { onLabel(if (label == value) "" else value) },
                    label = { Text(text) }, modifier = Modifier.padding(end = 6.dp))
            }
        }
    }
}
