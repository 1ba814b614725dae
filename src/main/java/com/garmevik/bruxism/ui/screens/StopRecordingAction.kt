/*
 * Packages the home screen's stop-recording step as a no-argument callback. It captures the
 * context, the service connection, the view model and the screen's state holders, and each call
 * hands them all to stopRecording.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.garmevik.bruxism.AppState
import com.garmevik.bruxism.BruxismViewModel
import com.garmevik.bruxism.RecordingService

// HomeScreen 錄音停止 callback
internal class StopRecordingAction(
    private val context: Context,
    private val serviceConnection: HomeScreenServiceConnection,
    private val viewModel: BruxismViewModel,
    private val isRecording: MutableState<Boolean>,
    private val recordingService: MutableState<RecordingService?>,
    private val appState: State<AppState>,
    private val recordSeconds: MutableState<Int>,
    private val pendingUploadSize: MutableState<Long>,
    private val pendingMobileUpload: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The holders are passed as objects, not as their values. This lets stopRecording read and
     * write the state that is current when the callback runs.
     */
    override fun invoke() = stopRecording(
        context, serviceConnection, viewModel, isRecording,
        recordingService, appState, recordSeconds, pendingUploadSize, pendingMobileUpload,
    )
}
