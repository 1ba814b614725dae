/*
 * Runs the home screen and the helpers that start and stop overnight recording. Starting checks
 * the microphone permission, asks for the notification permission, starts and binds the recording
 * service, and then sets isRecording, which starts a one-second ticker. Stopping sends the stop
 * action, unbinds, hands the recording's URI or file to the view model, and lets maybeAutoUpload
 * decide by duration and network type. The dialog flags set there, such as the mobile-data prompt,
 * are read by HomeScreen, which also observes the view model state. On each resume the screen
 * binds again if the service is still recording but the UI is not.
 */
package com.garmevik.bruxism.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.provider.OpenableColumns
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garmevik.bruxism.AppState
import com.garmevik.bruxism.BruxismViewModel
import com.garmevik.bruxism.MicPermission
import com.garmevik.bruxism.NetType
import com.garmevik.bruxism.RecordingService
import com.garmevik.bruxism.currentNetType
import com.garmevik.bruxism.ui.components.ButterflyWelcomeOverlay
import kotlinx.coroutines.delay

/**
 * The permission launcher's callback only updates permissionGranted, so after granting, the user
 * has to tap start again to begin recording.
 */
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
    // The ACTION_START action is what tells the service to begin recording.
    val serviceIntent = Intent(context, RecordingService::class.java).apply {
        action = RecordingService.ACTION_START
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
    // The counter is reset before the flag is set, so the ticker in HomeScreen counts up from 0.
    elapsedSeconds.value = 0
    isRecording.value = true
}

/**
 * Called only from stopRecording, after the recording has been handed to the view model, so on
 * Wi-Fi or mobile data the upload uses the file that was just recorded.
 */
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
        // On Wi-Fi the upload starts at once, without asking.
        NetType.WIFI -> {
            viewModel.autoUploadAfterRecording(context)
        }
        NetType.MOBILE -> {
            val size = try {
                // A missing selected URI or an unreadable descriptor falls into the catch, so the
                // dialog shows a size of 0.
                context.contentResolver.openAssetFileDescriptor(viewModel.state.value.selectedFileUri!!, "r")
                    ?.use { it.length } ?: 0L
            } catch (_: Throwable) { 0L }
            // The size is stored before the flag, so the dialog reads it when it opens. For
            // example, 52,428,800 bytes shows as 50.0 MB.
            fileSizeBytes.value = size
            showFileSizeDialog.value = true
        }
        // With no network, the user only gets a message. A NetType other than these three reaches
        // the empty else branch and nothing happens.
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
    // The stop command goes to the service as a start command with the ACTION_STOP action.
    val serviceIntent = Intent(context, RecordingService::class.java).apply {
        action = RecordingService.ACTION_STOP
    }
    context.startService(serviceIntent)
    // unbindService throws if the connection is not bound, and that case is ignored here.
    try {
        context.unbindService(serviceConnection)
    } catch (_: Exception) {
    }
    // Setting this to false ends the ticker loop, but the counter keeps its value, which
    // maybeAutoUpload uses when the service gave no start time.
    isRecording.value = false

    // 读取 service 记录的录音起始时间，作为 maybeAutoUpload 时长计算的基准
    val uri = recordingService.value?.currentRecordingUri
    // Without a service this is 0, which makes maybeAutoUpload use the UI counter instead.
    val recordingStartTime = recordingService.value?.startTime ?: 0L
    // A content URI takes precedence over the plain file. If both are null, nothing is recorded in
    // the view model.
    if (uri != null) {
        // The shown name comes from the service's file when there is one, and otherwise falls back
        // to "recording.m4a".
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

/**
 * 首页：整夜录音、导入音频、上传分析与复测、白噪音、后台运行指引。
 * isVisible 为真（当前页且未在滑动）时才预热云端，并在本次会话分析完成后自动跳到结果页。
 */
@Composable
fun HomeScreen(model: BruxismViewModel, onViewResults: () -> Unit, isVisible: Boolean) {
    val context = LocalContext.current
    val activity = context as? Activity
    val appState = model.state.collectAsState()
    val state = appState.value
    // This starts from the stored permission check and is updated afterwards only by the
    // permission launcher's result.
    val permissionGranted = remember { mutableStateOf(MicPermission.isGranted(context)) }
    val isRecording = remember { mutableStateOf(false) }
    // The value goes up once per second while recording and is reset to 0 on each start. The same
    // holder is also passed to the service connection.
    val recordSeconds = remember { mutableStateOf(0) }
    // This holder is passed to the service connection, and stopRecording reads the recording's
    // URI, file and start time from it.
    val recordingService = remember { mutableStateOf<RecordingService?>(null) }
    val pendingUploadSize = remember { mutableStateOf(0L) }
    val pendingMobileUpload = remember { mutableStateOf(false) }
    val showPermSilentDialog = remember { mutableStateOf(false) }
    val showBatteryGuide = remember { mutableStateOf(false) }
    val recordButton = remember { mutableStateOf<Rect?>(null) }
    // This is copied from the view model, and both are set to true when the overlay finishes, so
    // the animation plays only once while that view model lasts.
    val welcomePlayed = remember { mutableStateOf(model.butterflyWelcomePlayed) }
    // The connection is remembered because unbindService must receive the same ServiceConnection
    // instance that was passed to bindService.
    val serviceConnection = remember { HomeScreenServiceConnection(recordingService, isRecording, recordSeconds, context) }
    // A grant clears the stored denial. A denial records it, and the settings dialog opens when
    // the system prompt will not be offered again, or when no Activity is available to check.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionGranted.value = granted
        if (granted) MicPermission.clearDenied(context) else {
            MicPermission.markDenied(context)
            // 不再弹系统授权框（永久拒绝）时引导去系统设置
            if (activity == null || !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                showPermSilentDialog.value = true
            }
        }
    }
    // The result is ignored because recording continues whatever the user answers.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // GetContent gives null when the user cancels. The name comes from DISPLAY_NAME, or else the
    // URI's last path segment, or else "audio".
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            model.selectFile(uri, name ?: uri.lastPathSegment ?: "audio")
        }
    }

    // 服务仍在录音（如界面重建，或白噪音定时结束后自动开录）时，每次回到前台都重新绑定以同步状态
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a new observer, and the old one goes to
    // RemoveObserverOnDispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && RecordingService.isRecordingActive && !isRecording.value) {
                // Binding here only when the service reports it is active and the UI is not
                // recording avoids binding again during a session this screen started itself.
                context.bindService(Intent(context, RecordingService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveObserverOnDispose(lifecycleOwner, observer)
    }
    // The delay comes first, so the first increment lands one second after recording starts; when
    // isRecording turns false, the restarted effect skips the loop.
    LaunchedEffect(isRecording.value) {
        while (isRecording.value) {
            delay(1000)
            recordSeconds.value += 1
        }
    }
    // The warm-up runs each time the screen becomes visible, not while it is hidden.
    LaunchedEffect(isVisible) { if (isVisible) model.warmupIfNeeded() }
    // 本次会话刚分析完的结果只自动跳转一次
    LaunchedEffect(state.lastResult?.jobId, isVisible) {
        // With no last result there is nothing to navigate to, and the effect ends.
        val jobId = state.lastResult?.jobId ?: return@LaunchedEffect
        // Navigation needs all three checks. For example, a job analyzed in this session that has
        // not been shown yet opens the results, while a result restored from an earlier session
        // does not match sessionAnalyzedJobId. It is marked before navigating, so the next run
        // fails the last check.
        if (isVisible && jobId == model.sessionAnalyzedJobId && jobId != state.lastAutoNavigatedJobId) {
            model.markAutoNavigated(jobId)
            onViewResults()
        }
    }
    // 上传/分析期间保持亮屏
    val keepScreenOn = state.isUploading || state.isAnalyzing
    // Keyed on keepScreenOn, so the disposal result built from the activity runs each time the
    // value flips or the screen leaves composition.
    DisposableEffect(keepScreenOn) {
        if (keepScreenOn) activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(activity)
    }

    // busy also covers clearing the cloud, and it disables start, import, clear file, upload and
    // re-check.
    val busy = state.isUploading || state.isAnalyzing || state.isClearingCloud
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("整夜磨牙检测", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        state.interruptedRecording?.let { f ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("发现一段未完成的录音：${f.name}", fontSize = 13.sp)
                    Row {
                        TextButton(onClick = RecoverInterruptedRecordingAction(model)) { Text("找回并上传") }
                        TextButton(onClick = DismissInterruptedRecordingAction(model)) { Text("忽略") }
                    }
                }
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (isRecording.value) {
                    val s = recordSeconds.value
                    // Seconds are split into hours, minutes and seconds, so 3725 shows as
                    // 01:02:05.
                    Text("录音中 %02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60), color = MaterialTheme.colorScheme.error)
                    Button(
                        onClick = StopRecordingAction(context, serviceConnection, model, isRecording, recordingService, appState, recordSeconds, pendingUploadSize, pendingMobileUpload),
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    ) { Text("停止录音") }
                } else {
                    Button(
                        onClick = { startRecording(permissionLauncher, context, notificationLauncher, serviceConnection, permissionGranted, recordSeconds, isRecording) },
                        modifier = Modifier.fillMaxWidth().onGloballyPositioned { if (!welcomePlayed.value) recordButton.value = it.boundsInRoot() },
                        enabled = !busy,
                    ) { Text("开始整夜录音") }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Import is also disabled while recording, not only while busy.
                    OutlinedButton(onClick = { filePicker.launch("audio/*") }, enabled = !busy && !isRecording.value) { Text("导入音频") }
                    Spacer(Modifier.width(8.dp))
                    if (state.selectedFileName.isNotBlank()) {
                        Text(state.selectedFileName, Modifier.weight(1f), fontSize = 12.sp, maxLines = 1)
                        IconButton(onClick = SelectEmptyFileAction(model), enabled = !busy) { Icon(Icons.Default.Close, "清除所选文件") }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Upload needs a selected file, which is known here by a non-blank file name.
                    Button(onClick = UploadAndAnalyzeAction(model, context), enabled = !busy && state.selectedFileName.isNotBlank()) {
                        UploadButtonContent(appState)
                    }
                    // Re-check is offered only once an earlier upload id exists.
                    if (state.lastUploadId.isNotBlank()) {
                        OutlinedButton(onClick = ReAnalyzeAction(model), enabled = !busy) { RecheckButtonContent(appState) }
                    }
                }
                state.lastResult?.let { r ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("最近一次：磨牙发作 ${r.episodes} 段，咬合微动 ${r.micros} 次", Modifier.weight(1f), fontSize = 13.sp)
                        TextButton(onClick = onViewResults) { Text("查看结果") }
                    }
                }
                state.error?.let { err ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(err, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                        TextButton(onClick = ClearErrorAction(model)) { Text("知道了") }
                    }
                }
            }
        }
        WhiteNoiseCard(showPermSilentDialog)
        Card(Modifier.fillMaxWidth()) { BatteryGuideColumnContent(showBatteryGuide) }
    }

    // 每次运行只播一次欢迎动效：两只蝴蝶落在录音按钮上
    val recordTarget = recordButton.value
    // The overlay waits for the record button's bounds from layout, so it can only appear after
    // the first layout pass.
    if (!welcomePlayed.value && recordTarget != null) {
        ButterflyWelcomeOverlay(recordTarget.center, recordTarget.size) {
            model.butterflyWelcomePlayed = true
            welcomePlayed.value = true
        }
    }
    if (showBatteryGuide.value) AlertDialog(
        onDismissRequest = { BatteryGuideDismiss(showBatteryGuide) },
        confirmButton = { BatteryGuideOpenSettingsButton(context, showBatteryGuide) },
        dismissButton = { BatteryGuideCloseButtonContent(showBatteryGuide) },
        title = { Text("后台运行设置") },
        text = { Text("在应用详情页的耗电/电池设置中，允许牙夜静自启动和后台活动。") },
    )
    // This dialog is driven entirely by view model state; both cancel paths use the same dismiss
    // action.
    if (state.cloudQuotaFull) AlertDialog(
        onDismissRequest = DismissQuotaDialogAction(model),
        confirmButton = { Button(onClick = ClearCloudAndRetryUploadAction(model), content = HomeScreenLabels.clearCloudAndUploadLabel) },
        dismissButton = { TextButton(onClick = DismissQuotaDialogAction(model)) { Text("取消") } },
        title = { Text("云端录音已满") },
        text = { Text("云端存储空间已满。清空云端全部录音后会自动重新上传当前录音，已保存在本机的分析结果不受影响。") },
    )
    // pendingMobileUpload is set only by maybeAutoUpload on mobile data. Dividing by 1048576
    // converts bytes to MB, so 52,428,800 bytes shows as 50.0.
    if (pendingMobileUpload.value) AlertDialog(
        onDismissRequest = HidePendingMobileUploadAction(pendingMobileUpload),
        confirmButton = { TextButton(onClick = AutoUploadAfterRecordingAction(model, context, pendingMobileUpload)) { Text("上传") } },
        dismissButton = { TextButton(onClick = HidePendingMobileUploadAction(pendingMobileUpload)) { Text("稍后") } },
        title = { Text("正在使用移动数据") },
        text = { Text("本次录音约 %.1f MB，确定用移动数据上传分析吗？".format(pendingUploadSize.value / 1048576.0)) },
    )
}
