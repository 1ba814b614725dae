/*
 * Keeps the home screen's Compose state in step with the bound RecordingService. On connect it
 * stores the service, copies its recording flag and, while a recording runs, rebuilds the
 * elapsed-second counter from the service's start time. When nothing is recording it unbinds
 * itself at once. On disconnect it clears the service reference and the recording flag.
 */
package com.garmevik.bruxism.ui.screens

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder

import androidx.compose.runtime.MutableState

import com.garmevik.bruxism.RecordingService

// HomeScreen 的 RecordingService 同步 ServiceConnection。
class HomeScreenServiceConnection(
    private val recordingService: MutableState<RecordingService?>,
    private val isRecording: MutableState<Boolean>,
    private val recordSeconds: MutableState<Int>,
    private val context: Context,
) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        recordingService.value = (service as RecordingService.LocalBinder).getService()
        val isRecordingNow = recordingService.value?.isRecording ?: false
        isRecording.value = isRecordingNow
        if (isRecordingNow) {
            // 由 service 的開始時間補算已錄秒數
            val startTime = recordingService.value?.startTime ?: System.currentTimeMillis()
            // Example: a start time 12,500 ms ago gives 12 seconds, and a start time later than
            // now is clamped to 0.
            recordSeconds.value =
                ((System.currentTimeMillis() - startTime) / 1000).toInt().coerceAtLeast(0)
        } else {
            // 沒在錄音就解除綁定，失敗時忽略
            runCatching {
                // Unbinding here keeps an idle service from staying bound to this screen.
                context.unbindService(this)
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        recordingService.value = null
        isRecording.value = false
    }
}
