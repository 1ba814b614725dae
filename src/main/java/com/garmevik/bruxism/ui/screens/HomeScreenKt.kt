package com.garmevik.bruxism.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.garmevik.bruxism.AppState
import com.garmevik.bruxism.BruxismViewModel
import com.garmevik.bruxism.NetType
import com.garmevik.bruxism.RecordingService
import com.garmevik.bruxism.currentNetType

private fun startRecording(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    serviceConnection: ServiceConnection,
    permissionGranted: MutableState<Boolean>,
    elapsedSeconds: MutableState<Int>,
    isRecording: MutableState<Boolean>
) {
    // Without microphone permission this call only requests it and returns, so nothing is started
    // or bound.
    if (!permissionGranted.value) {
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // 注意：通知权限被拒不影响录音继续——只是用户在通知栏会看不到录音通知
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        // The notification request does not wait for an answer, and recording goes on whatever the
        // user chooses.
        notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    val serviceIntent = Intent(context, RecordingService::class.java).apply {
        action = "com.garmevik.bruxism.START_RECORDING"
    }
    // startForegroundService 可能因系统的后台限制抛异常，捕获后提示用户
    try {
        context.startForegroundService(serviceIntent)
    } catch (e: Exception) {
        Toast.makeText(context, "系统限制了后台启动录音，请保持应用在前台后重试", Toast.LENGTH_LONG).show()
        // Returning here skips binding and the state updates, so isRecording stays false when the
        // service could not start.
        return
    }
    // This intent has no action, so binding does not send the start command a second time.
    context.bindService(Intent(context, RecordingService::class.java), serviceConnection, android.content.Context.BIND_AUTO_CREATE)
    elapsedSeconds.value = 0
    isRecording.value = true
}

private fun maybeAutoUpload(
    context: Context,
    viewModel: BruxismViewModel,
    appState: State<AppState>,
    elapsedSeconds: MutableState<Int>,
    fileSizeBytes: MutableState<Long>,
    showFileSizeDialog: MutableState<Boolean>,
    recordingStartTime: Long
) {
    // 已经在处理中则不重复触发
    if (appState.value.isUploading || appState.value.isAnalyzing) return

    // —— 优先用 RecordingService 记录的录音起始时间计算时长 ——
    val durationSec: Int = if (recordingStartTime > 0) {
        ((System.currentTimeMillis() - recordingStartTime) / 1000).toInt()
    } else {
        elapsedSeconds.value  // 兜底：service 没返回时间戳时才用 UI 计数器
    }
    // For example, a start time 59,000 ms ago gives 59 s, which counts as too short. At 0 s the
    // return is silent, with no toast.
    val tooShort = durationSec < 60
    if (tooShort) {
        if (durationSec > 0) {
            Toast.makeText(context, "录音时长较短（$durationSec 秒），已保存，可手动上传", Toast.LENGTH_LONG).show()
        }
        return
    }
    // 按当前网络决策
    when (currentNetType(context)) {
        NetType.WIFI -> {
            viewModel.autoUploadAfterRecording(context)
        }
        NetType.MOBILE -> {
            val size = try {
                // A missing selected URI or an unreadable descriptor falls into the catch, so the
                // dialog shows a size of 0.
                val afd = context.contentResolver.openAssetFileDescriptor(appState.value.selectedFileUri!!, "r")
                afd?.length ?: 0L
            } catch (_: Throwable) { 0L }
            fileSizeBytes.value = size
            showFileSizeDialog.value = true
        }
        NetType.NONE -> {
            // 无网络时只用 toast 告知用户
            Toast.makeText(context, "当前无网络，录音已保存，联网后可手动上传", Toast.LENGTH_LONG).show()
        }
        else -> {}
    }
}

/**
 * 停止录音并根据网络决定是否自动触发上传。决策：
 *   - 时长 < 60 秒：只保存，不触发上传
 *   - WiFi：直接 autoUploadAfterRecording
 *   - 移动网络：弹「文件大小」提示，展示文件大小并让用户确认 / 取消
 *   - 无网络：只保存文件，toast 提示用户「联网后可手动上传」
 */
internal fun stopRecording(
    context: Context,
    serviceConnection: ServiceConnection,
    viewModel: BruxismViewModel,
    isRecording: MutableState<Boolean>,
    recordingService: MutableState<RecordingService?>,
    appState: State<AppState>,
    elapsedSeconds: MutableState<Int>,
    fileSizeBytes: MutableState<Long>,
    showFileSizeDialog: MutableState<Boolean>
) {
    val serviceIntent = Intent(context, RecordingService::class.java).apply {
        action = "com.garmevik.bruxism.STOP_RECORDING"
    }
    context.startService(serviceIntent)
    // unbindService throws if the connection is not bound, and that case is ignored here.
    try {
        context.unbindService(serviceConnection)
    } catch (_: Exception) {
    }
    isRecording.value = false

    // 读取 service 记录的录音起始时间，作为 maybeAutoUpload 时长计算的基准
    val uri = recordingService.value?.currentRecordingUri
    // Without a service this is 0, which makes maybeAutoUpload use the UI counter instead.
    val recordingStartTime = recordingService.value?.startTime ?: 0L
    // A content URI takes precedence over the plain file. If both are null, nothing is recorded in
    // the view model.
    if (uri != null) {
        val displayName = recordingService.value?.currentRecordingFile?.name ?: "recording.m4a"
        viewModel.setRecordedUri(uri, displayName, recordingStartTime)
    } else {
        val file = recordingService.value?.currentRecordingFile
        if (file != null) {
            viewModel.setRecordedFile(file, recordingStartTime)
        }
    }

    // 触发自动上传决策
    maybeAutoUpload(context, viewModel, appState, elapsedSeconds, fileSizeBytes, showFileSizeDialog, recordingStartTime)
}
