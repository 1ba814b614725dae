/*
 * Wraps toggleRecord as a no-argument click handler, capturing the context, the
 * microphone-permission launcher and the recording, recorder, voice file, duration, seconds and
 * error states it takes.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.media.MediaRecorder

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.io.File

internal class PigeonEditorScreenToggleRecord(
    private val context: Context,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val recordingState: MutableState<Boolean>,
    private val recorderState: MutableState<MediaRecorder?>,
    private val voiceFileState: MutableState<File?>,
    private val voiceDurationState: MutableIntState,
    private val recordSecState: MutableIntState,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments follow toggleRecord's parameter order; the two MutableIntState values share a
        // type, so swapping them would still compile.
        toggleRecord(context, micPermission, recordingState, recorderState, voiceFileState, voiceDurationState, recordSecState, errorState)
    }
}
