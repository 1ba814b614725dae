/*
 * Gives the publish page small readers and writers over its MutableState holders, plus two
 * actions, publishPigeon and toggleRecord. Both actions read the state values at the moment they
 * run. They hand publish, startRec and stopRec plain values and setter lambdas, so those helpers
 * never receive the holders themselves.
 */
package com.garmevik.bruxism.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.garmevik.bruxism.api.PigeonClient
import kotlinx.coroutines.CoroutineScope
import java.io.File

// 发布页各状态的读写（供按钮、录音区等动作类使用）。
internal fun readPublishing(publishing: MutableState<Boolean>) = publishing.value
internal fun isPublishing(publishing: MutableState<Boolean>) = publishing.value
internal fun readRecording(recording: MutableState<Boolean>) = recording.value
internal fun isRecording(recording: MutableState<Boolean>) = recording.value
internal fun readRecorder(recorder: MutableState<MediaRecorder?>) = recorder.value
internal fun readImageUris(imageUris: MutableState<List<Uri>>) = imageUris.value
internal fun writeImageUris(imageUris: MutableState<List<Uri>>, value: List<Uri>) { imageUris.value = value }
internal fun writeText(text: MutableState<String>, value: String) { text.value = value }
/**
 * recordSeconds reads the same counter whose value toggleRecord passes to stopRec as the elapsed
 * recording length.
 */
internal fun recordSeconds(recordSec: MutableIntState) = recordSec.intValue
internal fun voiceFile(voiceFile: MutableState<File?>) = voiceFile.value
internal fun voiceDurationOf(voiceDuration: MutableIntState) = voiceDuration.intValue

/** 以点击时的草稿发布。 */
internal fun publishPigeon(
    scope: CoroutineScope,
    text: MutableState<String>,
    imageUris: MutableState<List<Uri>>,
    voiceFile: MutableState<File?>,
    error: MutableState<String?>,
    publishing: MutableState<Boolean>,
    context: Context,
    client: PigeonClient,
    onPosted: () -> Unit,
    voiceDuration: MutableIntState,
    needPhone: MutableState<Boolean>,
) = publish(
    scope, text.value, imageUris.value, voiceFile.value, { error.value = it }, { publishing.value = it },
    context, client, onPosted, voiceDuration.intValue, { needPhone.value = it },
)

/** 录音键：录音中则结束；否则有麦克风权限就开录，没有先申请。 */
internal fun toggleRecord(
    context: Context,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    recording: MutableState<Boolean>,
    recorder: MutableState<MediaRecorder?>,
    voiceFile: MutableState<File?>,
    voiceDuration: MutableIntState,
    recordSec: MutableIntState,
    error: MutableState<String?>,
) {
    // While recording, a tap stops it. stopRec gets the current recorder, the current file and the
    // elapsed seconds, and its trailing lambda stores the final duration in voiceDuration.
    if (recording.value) {
        stopRec(context, recorder.value, { recorder.value = it }, { recording.value = it }, { voiceFile.value = it },
            voiceFile.value, recordSec.intValue) { voiceDuration.intValue = it }
    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        // Without RECORD_AUDIO this branch only launches the permission request; recording does
        // not start in this call.
        micPermission.launch(Manifest.permission.RECORD_AUDIO)
    } else {
        // With the permission granted, startRec receives setters for the file, recorder, recording
        // flag, second counter and error message.
        startRec(context, { voiceFile.value = it }, { recorder.value = it }, { recording.value = it }, { recordSec.intValue = it }, { error.value = it })
    }
}
