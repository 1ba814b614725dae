/*
 * Draws the voice-recording row: a round start/stop button beside a one-line status text. The row
 * does no recording itself. The click handler is a PigeonEditorScreenToggleRecord built from the
 * shared recorder, file, duration, counter, permission launcher and error states, so this row only
 * reflects what that handler changes. Button color, icon and status text all follow the recording
 * flag.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.media.MediaRecorder

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.File

// ─── 录音区域 ──────────────────────────────────────────────
@Suppress("DEPRECATION")
private class RecordRowContent(
    private val recording: MutableState<Boolean>,
    private val recordSec: MutableIntState,
    private val recorder: MutableState<MediaRecorder?>,
    private val voiceFile: MutableState<File?>,
    private val voiceDuration: MutableIntState,
    private val publishing: MutableState<Boolean>,
    private val context: Context,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // A new toggle handler is built on every recomposition and captures the current state
            // holders. The icon comes from PigeonEditorScreenRecordIcon, which is invoked on the
            // button's content scope. The button is disabled while publishing and turns to the
            // error color while recording.
            Button(
                onClick = PigeonEditorScreenToggleRecord(context, micPermission, recording, recorder, voiceFile, voiceDuration, recordSec, error),
                modifier = Modifier.size(52.dp),
                shape = CircleShape,
                enabled = !isPublishing(publishing),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isRecording(recording)) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                ),
                contentPadding = PaddingValues(0.dp),
                content = { PigeonEditorScreenRecordIcon(recording)(this) }
            )
            // Fixed gap separating the round button from the status text.
            Spacer(Modifier.width(14.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The checks run in priority order: recording first, then an existing file, then
                // the idle hint. For example, recording with recordSec at 12 shows the 12s-of-60s
                // counter. While a re-recording runs, the previous file's duration is hidden, even
                // though voiceFile still holds it.
                val recStatus = if (isRecording(recording)) "录音中 ${recordSeconds(recordSec)}s / 60s"
                    else if (voiceFile(voiceFile) != null) "已录制 ${voiceDurationOf(voiceDuration)}s，再次点击可重录"
                    else "点击开始录音，再次点击结束（≤60 秒）"
                // Uses the same error color as the button while recording, so the text and the
                // button change together.
                Text(
                    recStatus,
                    fontSize = 13.sp,
                    color = if (isRecording(recording)) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }

}
