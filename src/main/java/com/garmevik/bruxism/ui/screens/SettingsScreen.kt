/*
 * Renders the settings page as one scrolling column of six titled sections, with its confirm and
 * progress dialogs placed at the end of the same column. Persisted choices are read from the view
 * model's state and changed only through view model calls. These cover sensitivity, retention
 * days, night-note upload, cloud clearing, and update info and progress, so the screen redraws
 * whenever that state emits. Short-lived UI flags live in remembered local state and are lost when
 * the composable leaves composition: which dialog is open, whether an update check or export is
 * running, and the typed delete confirmation. Updates run in order: a manual check fills
 * updateInfo and opens the update dialog, then confirming calls startUpdateDownload, which asks
 * for install permission if needed, downloads, and hands the file to installApk.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.BatterySaver
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.GppMaybe
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmevik.bruxism.BruxismViewModel
import com.garmevik.bruxism.RecordingExporter
import com.garmevik.bruxism.UpdateChecker
import com.garmevik.bruxism.ui.components.CompactTopBar
import com.garmevik.bruxism.ui.theme.ToothGreen as ColorSuccess
import com.garmevik.bruxism.ui.theme.ToothOrange as ColorWarning
import com.garmevik.bruxism.ui.theme.ToothRed as ColorError
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 设置页，分为 6 块：
 *   ① 检测灵敏度 —— 正常 / 敏感 / 高敏
 *   ② 语音提示 —— 磨牙频率变化时播报
 *   ③ 录音保存天数 —— 录音生命周期管理，另可导出录音
 *   ④ 入睡前事件 —— 上传记录用于统计
 *   ⑤ 云端数据 —— 删除上传服务器的录音与分析结果
 *   ⑥ 关于 —— 版本 / 检查更新 / 账号注销 / 电池引导
 */
@Composable
fun SettingsScreen(viewModel: BruxismViewModel, onBack: () -> Unit) {
    // Each emission of the view model's state flow becomes a new snapshot here, and every read of
    // state below recomposes when it changes.
    val state by viewModel.state.collectAsState()
    // This context is used for toasts, preference reads, starting system activities and building
    // the FileProvider URI.
    val context = LocalContext.current
    // Coroutines launched in this scope are cancelled when the screen leaves composition. That
    // applies to export, the manual update check and the update download started here.
    val scope = rememberCoroutineScope()
    // Each dialog flag below controls one AlertDialog at the end of the column, and that dialog is
    // composed only while its flag is true.
    var showClearDialog by remember { mutableStateOf(false) }
    var showUpdateDialog by remember { mutableStateOf(false) }
    var showBatteryGuide by remember { mutableStateOf(false) }
    // True from the tap on the update row until checkForUpdate returns.
    var manualChecking by remember { mutableStateOf(false) }
    var showDeleteAccountDialog by remember { mutableStateOf(false) }
    // Set when the night-notes switch is turned off, and cleared by the confirm, cancel or dismiss
    // of that dialog.
    var showDisableNotesDialog by remember { mutableStateOf(false) }
    // This holds the text typed into the account-delete dialog. The confirm button is enabled only
    // when it exactly equals the confirm word. It is emptied when the dialog opens and again after
    // the delete callback.
    var deleteConfirmText by remember { mutableStateOf("") }
    // True between the delete confirm tap and the deleteAccount callback. While it is set, the
    // confirm button is disabled and cancel and outside taps are ignored.
    var deletingAccount by remember { mutableStateOf(false) }
    // Guards exportRecordings against overlapping runs and drives the spinner row under the export
    // options.
    var exporting by remember { mutableStateOf(false) }
    // Evaluated on every recomposition rather than remembered, so the delete-account row follows
    // whatever isLoggedIn returns at that moment.
    val loggedIn = com.garmevik.bruxism.api.AuthManager.isLoggedIn(context)
    // Remembered once per entry into composition. It is shown in the About card and as the left
    // side of the update dialog's version arrow.
    val versionName = remember { UpdateChecker.currentVersionName(context) }

    // Runs in three steps: a synchronous guard, a synchronous count check, then an async export
    // whose result picks one of three toasts. For example, 5 exported with 0 failed names the
    // target folder. 3 exported with 2 failed reports both counts. 0 exported gives the storage
    // message whatever the failed count is.
    fun exportRecordings(days: Int) {
        if (exporting) return  // 防连点：正在导出时忽略
        // This check runs on the calling thread before any coroutine starts. A count of zero or
        // less shows the nothing-to-export toast and returns without setting exporting, so no
        // spinner appears.
        if (RecordingExporter.countRecent(context, days) <= 0) {
            Toast.makeText(context, "最近 $days 天没有可导出的录音（录音可能已被自动清理）", Toast.LENGTH_SHORT).show()
            return
        }
        // The flag is set before launch, so a second tap arriving before the coroutine starts is
        // already rejected by the guard above.
        exporting = true
        scope.launch {
            val result = RecordingExporter.exportRecent(context, days)
            // The flag is cleared before the toast, so the spinner row disappears as the result
            // message appears.
            exporting = false
            // The first branch needs both at least one export and zero failures. Any other case
            // with at least one export takes the partial-success message.
            val msg = when {
                result.exported > 0 && result.failed == 0 ->
                    "已导出 ${result.exported} 个录音到「${result.target}」"
                result.exported > 0 ->
                    "已导出 ${result.exported} 个，${result.failed} 个失败（可重试）"
                else ->
                    "导出失败，请检查存储空间后重试"
            }
            // A long toast is used here because the message can carry the target folder name or
            // two counts.
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }

    // The top bar's back icon calls onBack directly. Any open dialog or running export is left to
    // the caller's navigation to tear down.
    Scaffold(
        topBar = {
            CompactTopBar(
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                },
                title = { Text("设置") }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp)) {

            // ═══════════════════════════════════════════════════════════════
            // ① 检测灵敏度
            // ═══════════════════════════════════════════════════════════════
            Text("检测灵敏度", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("由于牙齿功能面，咬合微动周期等因素不同，请根据自身情况选择检测模式",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))

            // Each option passes a fixed string key to setSensitivity, and selected compares
            // state.sensitivity to that same literal. Only one option matches at a time, and a
            // stored value outside these three highlights none.
            SensitivityOption(
                icon = Icons.Default.Shield,
                title = "正常模式 (Healthy)",
                subtitle = "标准灵敏度，日常监测推荐，误报更少",
                selected = state.sensitivity == "healthy",
                onClick = { viewModel.setSensitivity("healthy") }
            )
            Spacer(Modifier.height(8.dp))
            // This option uses the same key-matching rule as above, with the key "worn".
            SensitivityOption(
                icon = Icons.Default.Warning,
                title = "敏感模式 (Worn)",
                subtitle = "已有磨牙史或感觉牙齿磨损者推荐，捕捉更灵敏",
                selected = state.sensitivity == "worn",
                onClick = { viewModel.setSensitivity("worn") }
            )
            Spacer(Modifier.height(8.dp))
            // This option uses the key "sensitive", the third of the three values setSensitivity
            // receives from this screen.
            SensitivityOption(
                icon = Icons.Default.GppMaybe,
                title = "高敏模式 (Sensitive)",
                subtitle = "最高灵敏度，捕捉更轻微的磨牙活动",
                selected = state.sensitivity == "sensitive",
                onClick = { viewModel.setSensitivity("sensitive") }
            )

            // ═══════════════════════════════════════════════════════════════
            // ② 语音提示
            // ═══════════════════════════════════════════════════════════════
            Spacer(Modifier.height(32.dp))
            Text("语音提示", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                "磨牙频率改善或上升时，用语音播报一次提醒（走媒体音量，关闭后完全静音）",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(12.dp))
            // Seeded once from VoicePrompt.isEnabled and not from the view model state. From then
            // on, only this switch changes it, so a change made elsewhere is not seen until the
            // screen is composed again.
            var voicePromptEnabled by remember {
                mutableStateOf(com.garmevik.bruxism.VoicePrompt.isEnabled(context))
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.RecordVoiceOver,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(24.dp)
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text("启用语音提示", fontWeight = FontWeight.Medium, fontSize = 14.sp)
                            Text(
                                "夜间窗口内首次改善 / 上次更频 → 6 种话术随机一种",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp
                            )
                        }
                        // Each toggle updates the local flag for an immediate redraw and writes
                        // the persisted setting through VoicePrompt.setEnabled in the same
                        // callback.
                        Switch(
                            checked = voicePromptEnabled,
                            onCheckedChange = {
                                voicePromptEnabled = it
                                com.garmevik.bruxism.VoicePrompt.setEnabled(context, it)
                            }
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "预览：语音是系统 TTS，第一次启用时手机无需联网；若播放无声，请到系统「设置 → 无障碍 → 文字转语音输出」确认已安装中文 TTS 引擎，并确认媒体音量已开启。",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        lineHeight = 18.sp
                    )
                }
            }

            // ═══════════════════════════════════════════════════════════════
            // ③ 录音保存天数
            // ═══════════════════════════════════════════════════════════════
            Spacer(Modifier.height(32.dp))
            Text("录音保存天数", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("自动删除超过保存期限的录音（App 内的录音文件），节省手机存储空间；云端录音请用下方「云端数据」单独清理",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))

            // Retention options follow the same pattern as sensitivity, with the fixed values 1, 3
            // and 7 days. A stored retentionDays value outside these three leaves no card
            // highlighted.
            SensitivityOption(
                icon = Icons.Default.Today,
                title = "1 天",
                subtitle = "仅保留最近一天录音",
                selected = state.retentionDays == 1,
                onClick = { viewModel.setRetentionDays(1) }
            )
            Spacer(Modifier.height(8.dp))
            SensitivityOption(
                icon = Icons.Default.DateRange,
                title = "3 天",
                subtitle = "保留最近三天录音",
                selected = state.retentionDays == 3,
                onClick = { viewModel.setRetentionDays(3) }
            )
            Spacer(Modifier.height(8.dp))
            // The subtitle marks seven days as the default. This screen only reflects whatever
            // value state.retentionDays holds.
            SensitivityOption(
                icon = Icons.Default.CalendarMonth,
                title = "7 天",
                subtitle = "保留一周录音（默认）",
                selected = state.retentionDays == 7,
                onClick = { viewModel.setRetentionDays(7) }
            )

            // ── 导出录音到手机 ────────────────────────────────────────────
            Spacer(Modifier.height(24.dp))
            Text("导出录音到手机", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                "把最近 1~3 天的录音导出到「音乐 / Recordings」，方便自行备份或发给他人；" +
                    "导出后请自行管理，App 不会自动清理这些副本。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                lineHeight = 19.sp
            )
            Spacer(Modifier.height(12.dp))
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    // SensitivityOption is reused here as a plain button, with selected always
                    // false so neither card is ever highlighted. Taps made while an export runs
                    // are dropped by the exporting guard.
                    SensitivityOption(
                        icon = Icons.Default.Today,
                        title = "导出最近 1 天",
                        subtitle = "今天 + 昨天的录音（约几个文件）",
                        selected = false,
                        onClick = { exportRecordings(1) }
                    )
                    Spacer(Modifier.height(8.dp))
                    // Passes 3 as the day window. RecordingExporter both counts and exports using
                    // the same window.
                    SensitivityOption(
                        icon = Icons.Default.DateRange,
                        title = "导出最近 3 天",
                        subtitle = "易地备份 / 交给他人看",
                        selected = false,
                        onClick = { exportRecordings(3) }
                    )
                    // This progress row exists only while exporting is true, which is between the
                    // launch and the return of exportRecent.
                    if (exporting) {
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("正在导出…", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }

            // ═══════════════════════════════════════════════════════════════
            // ④ 入睡前事件
            // ═══════════════════════════════════════════════════════════════
            Spacer(Modifier.height(32.dp))
            Text("入睡前事件", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("上传记录用于统计夜磨牙原因、改进算法；关闭后不再上传，并删除云端已上传的备注（手机上的记录仍保留）。",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(12.dp))
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.EventNote,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(24.dp)
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text("上传入睡前事件", fontWeight = FontWeight.Medium, fontSize = 14.sp)
                            // The subtitle follows state.uploadNightNotes, so it changes only
                            // after the view model has applied enable or disable.
                            Text(
                                if (state.uploadNightNotes) "已开启 · 点卡片补充今晚事件"
                                else "已关闭 · 不记录、不上传",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp
                            )
                        }
                        // Turning the switch on applies at once, but turning it off only opens a
                        // confirm dialog. The switch reads state.uploadNightNotes, so it stays on
                        // until the dialog's confirm calls disableNightNotesUpload().
                        Switch(
                            checked = state.uploadNightNotes,
                            onCheckedChange = { on ->
                                if (on) viewModel.enableNightNotesUpload()
                                else showDisableNotesDialog = true
                            }
                        )
                    }
                }
            }

            // ═══════════════════════════════════════════════════════════════
            // ⑤ 云端数据
            // ═══════════════════════════════════════════════════════════════
            Spacer(Modifier.height(32.dp))
            Text("云端数据", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("删除上传到云端的全部录音与分析结果，不影响本地文件",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            // This card only opens a confirm dialog. The actual clear is started from that
            // dialog's confirm button.
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.DeleteForever, null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(24.dp))
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text("清理云端录音数据", fontWeight = FontWeight.Medium, fontSize = 14.sp)
                            Text("已上传的录音抽样与分析结果",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                        // The button is disabled while isClearingCloud is true, so the confirm
                        // dialog cannot be reopened during a clear.
                        TextButton(onClick = { showClearDialog = true },
                            enabled = !state.isClearingCloud) {
                            Text(if (state.isClearingCloud) "清理中..." else "清理", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }

            // ═══════════════════════════════════════════════════════════════
            // ⑥ 关于
            // ═══════════════════════════════════════════════════════════════
            Spacer(Modifier.height(32.dp))
            Text("关于", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    // All About values are literals except the version, which comes from
                    // UpdateChecker.
                    InfoRow("App", "忽池监测")
                    InfoRow("版本", versionName)
                    InfoRow("检测算法", "时频共振分离 v1.0 (FFT 512pt)")
                    InfoRow("VAD", "连续 ZCR+能量（嵌合张口段占比 ≥30% 才计夜间磨牙）")
                    InfoRow("隐私", "仅抽样片段加密上传，整晚录音仅本地保存")
                    Spacer(Modifier.height(8.dp))
                    HorizontalDivider()
                    Spacer(Modifier.height(4.dp))
                    // 手动检查更新：有新版本时弹出更新对话框
                    ClickableRow(
                        if (manualChecking) "正在检查更新..." else "检查更新",
                        Icons.Default.SystemUpdate,
                        onClick = {
                            if (!manualChecking) {
                                manualChecking = true
                                // manualChecking blocks repeat taps and swaps the row title until
                                // checkForUpdate returns. Its returned info: non-null opens the
                                // update dialog, null shows the up-to-date toast.
                                scope.launch {
                                    val info = viewModel.checkForUpdate()
                                    manualChecking = false
                                    if (info != null) showUpdateDialog = true
                                    else Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    )
                    // The delete row appears only when logged in. Its tap empties the confirmation
                    // text first, so input typed during an earlier opening does not carry over and
                    // pre-enable the confirm button.
                    if (loggedIn) {
                        ClickableRow("注销账号", Icons.Default.PersonOff, onClick = {
                            deleteConfirmText = ""
                            showDeleteAccountDialog = true
                        })
                        // Warning caption under the delete row, tinted with the error color.
                        Text(
                            "永久删除账号、录音与分析",
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 4.dp)
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // Battery card whose only action opens the guide dialog below.
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.BatterySaver, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(24.dp))
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text("电池优化引导", fontWeight = FontWeight.Medium, fontSize = 14.sp)
                            Text("防止系统杀掉后台监测，关系到整晚记录能否回来",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                        TextButton(onClick = { showBatteryGuide = true }) {
                            Text("查看")
                        }
                    }
                }
            }

            // The confirm button tries to open the system request to exempt this package from
            // battery optimization. Any exception from building or starting that intent falls back
            // to a toast asking the user to do it by hand. The dialog closes on both paths.
            if (showBatteryGuide) {
                AlertDialog(
                    onDismissRequest = { showBatteryGuide = false },
                    confirmButton = {
                        TextButton(onClick = {
                            try {
                                val intent = android.content.Intent(
                                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                                ).apply {
                                    // The package URI names this app, so the system request is
                                    // about this package alone.
                                    data = android.net.Uri.parse("package:${context.packageName}")
                                }
                                context.startActivity(intent)
                            } catch (_: Exception) {
                                android.widget.Toast.makeText(context, "请在系统设置 → 电池中手动加入白名单",
                                    android.widget.Toast.LENGTH_LONG).show()
                            }
                            showBatteryGuide = false
                        }) { Text("去设置") }
                    },
                    dismissButton = {
                        TextButton(onClick = { showBatteryGuide = false }) { Text("关闭") }
                    },
                    title = { Text("后台稳定运行指南") },
                    text = {
                        val notificationsEnabled = androidx.core.app.NotificationManagerCompat.from(LocalContext.current).areNotificationsEnabled()
                        Column {
                            Text(
                                "整晚无人值守监测需要 App 在息屏后长时间后台运行。" +
                                        "若被系统杀掉，UI 会卡在「监测中」、笔记本上「整晚可用」为 0、象限上传篇数也很少——说明这晚系统没准备好完整音频，分析必然低估。",
                                fontSize = 12.sp, lineHeight = 18.sp
                            )
                            Spacer(Modifier.height(12.dp))
                            Text("① 通知权限", fontWeight = FontWeight.Medium, fontSize = 13.sp)
                            // notificationsEnabled is read when the dialog text composes. Both the
                            // wording and the color (success or warning) reflect the notification
                            // permission at that moment.
                            Text(if (notificationsEnabled) "已授予 ✓" else "未授予 ✗ — 建议到「设置 → 应用 → 忽池 → 通知」里打开，监测时保活通知无法显示可能导致被系统回收",
                                color = if (notificationsEnabled) ColorSuccess else ColorWarning, fontSize = 11.sp, lineHeight = 16.sp)
                            Spacer(Modifier.height(8.dp))
                            Text("② 加入电池白名单（核心）", fontWeight = FontWeight.Medium, fontSize = 13.sp)
                            Text("点下方按钮授权；部分机型会提示「不允许」→ 到系统「设置 → 电池 → 应用耗电管理 → 忽池」手动选「无限制 / 不优化」",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 16.sp)
                            Spacer(Modifier.height(8.dp))
                            Text("③ 允许自启动（强烈建议）", fontWeight = FontWeight.Medium, fontSize = 13.sp)
                            Text("到「设置 → 应用管理 → 忽池 → 自启动」开启；否则重启手机后监测服务不会自动起来",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 16.sp)
                            Spacer(Modifier.height(8.dp))
                            Text("④ 最近任务锁定（低端机必做）", fontWeight = FontWeight.Medium, fontSize = 13.sp)
                            Text("从 Home 进入多任务界面，长按或右滑忽池卡片，点击锁定（魅族/小米常见，低端机缺这步更易被杀）",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 16.sp)
                            Spacer(Modifier.height(8.dp))
                            Text("⑤ 关闭息屏后自动锁屏", fontWeight = FontWeight.Medium, fontSize = 13.sp)
                            Text("「设置 → 显示 → 息屏时长」改为 1 分钟；整晚不碰手机能省很多电池",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 16.sp)
                            Spacer(Modifier.height(12.dp))
                            Text("方案 A —— 插电整夜（最稳）：边充边记风险最低",
                                fontWeight = FontWeight.Medium, fontSize = 13.sp)
                            Spacer(Modifier.height(6.dp))
                            Text("方案 B —— 不充电也能远程上传（重要兜底）",
                                fontWeight = FontWeight.Medium, fontSize = 13.sp)
                            Text("监测中到「设置 → 开发者模式 → 入睡后断开网络」关飞行模式、关 Wi‑Fi、（母巢有网时）仅关手机卡数据；SmartShaker 通过母巢代传、手机 MQTT 上传，仍可后台同步远端",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 16.sp)
                            Spacer(Modifier.height(12.dp))
                            // Closing note of the guide, drawn in the warning color and medium
                            // weight so it stands apart from the numbered steps above.
                            Text("若看到「采样率=0」或无录音，App 会等待真实采样启动记录，不会生成模拟录音。",
                                color = ColorWarning, fontSize = 11.sp, lineHeight = 16.sp,
                                fontWeight = FontWeight.Medium)
                        }
                    }
                )
            }

            // ── 注销账号确认框 ──
            if (showDeleteAccountDialog) {
                // Outside taps and cancel are ignored while deletingAccount is true, so the dialog
                // stays up until the deleteAccount callback runs.
                AlertDialog(
                    onDismissRequest = { if (!deletingAccount) showDeleteAccountDialog = false },
                    confirmButton = {
                        TextButton(
                            enabled = deleteConfirmText == "注销" && !deletingAccount,
                            onClick = {
                                deletingAccount = true
                                viewModel.deleteAccount { _, msg ->
                                    deletingAccount = false
                                    // The callback's first argument is ignored. On every outcome
                                    // the dialog closes, the typed text is cleared and the view
                                    // model's message is shown in a long toast.
                                    showDeleteAccountDialog = false
                                    deleteConfirmText = ""
                                    android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_LONG).show()
                                }
                            }
                        ) {
                            // The label switches to the error color only when the typed text
                            // matches the confirm word. This mirrors the enabled condition, apart
                            // from the deleting check.
                            Text(
                                if (deletingAccount) "删除中..."
                                else "确认注销",
                                color = if (deleteConfirmText == "注销") MaterialTheme.colorScheme.error
                                      else MaterialTheme.colorScheme.outline
                            )
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { if (!deletingAccount) showDeleteAccountDialog = false }) { Text("取消") }
                    },
                    title = { Text("注销账号") },
                    text = {
                        Column {
                            Text("此操作不可撤销。以下数据将被永久删除：", fontSize = 13.sp, lineHeight = 19.sp)
                            Spacer(Modifier.height(6.dp))
                            Text("· 账号账户信息", fontSize = 12.sp)
                            Text("· 全部上传录音与分析结果", fontSize = 12.sp)
                            Text("· 所有训练样本与统计报告", fontSize = 12.sp)
                            Text("· 本地 App 数据与录音文件", fontSize = 12.sp)
                            Spacer(Modifier.height(12.dp))
                            Text("请输入「注销」以确认操作", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            Spacer(Modifier.height(8.dp))
                            // The single-line field writes straight into deleteConfirmText. Every
                            // keystroke re-evaluates the confirm button's enabled state and color.
                            OutlinedTextField(
                                value = deleteConfirmText,
                                onValueChange = { deleteConfirmText = it },
                                placeholder = { Text("输入：注销") },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                )
            }

            // ── 关闭上传入睡前事件确认 ──
            if (showDisableNotesDialog) {
                // Cancel and outside taps only hide the dialog, so state.uploadNightNotes stays
                // true and the switch remains on.
                AlertDialog(
                    onDismissRequest = { showDisableNotesDialog = false },
                    confirmButton = {
                        TextButton(onClick = {
                            // 关闭上传，并删除云端已上传的备注
                            viewModel.disableNightNotesUpload()
                            showDisableNotesDialog = false
                        }) {
                            // Only this button calls disableNightNotesUpload. The switch turns off
                            // once the view model state reflects the change.
                            Text("删除并关闭", color = MaterialTheme.colorScheme.error)
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showDisableNotesDialog = false }) { Text("取消") }
                    },
                    title = { Text("关闭上传入睡前事件？") },
                    text = {
                        Text(
                            "关闭后将不再上传「入睡前事件」，并删除云端已上传的全部备注" +
                                "（含「其他」手写内容；手机上的填报仍保留在本地，不影响算法）。",
                            fontSize = 13.sp, lineHeight = 19.sp
                        )
                    }
                )
            }

            // 清理云端数据确认框
            if (showClearDialog) {
                // The dialog is hidden before clearCloudRecordings is called. Progress then shows on the
                // "清理中..." button and the result arrives through state.clearCloudResult.
                AlertDialog(
                    onDismissRequest = { showClearDialog = false },
                    confirmButton = {
                        TextButton(onClick = {
                            showClearDialog = false
                            viewModel.clearCloudRecordings()
                        }) { Text("确认清理", color = MaterialTheme.colorScheme.error) }
                    },
                    dismissButton = { TextButton(onClick = { showClearDialog = false }) { Text("取消") } },
                    title = { Text("清理云端数据") },
                    text = {
                        Column {
                            Text("此操作不可撤销。以下云端数据将被删除：", fontSize = 13.sp, lineHeight = 19.sp)
                            Spacer(Modifier.height(6.dp))
                            Text("• 上传的录音抽样片段", fontSize = 12.sp)
                            Text("• 各段位分析结果", fontSize = 12.sp)
                            Text("• 统计异常日志", fontSize = 12.sp)
                            Text("• 本地 App 数据不受影响", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                )
            }

            // 清理结果提示
            state.clearCloudResult?.let { msg ->
                AlertDialog(
                    onDismissRequest = { viewModel.clearCloudResult() },
                    confirmButton = { TextButton(onClick = { viewModel.clearCloudResult() }) { Text("确定") } },
                    title = { Text("清理完成") },
                    text = { Text(msg, fontSize = 13.sp) }
                )
            }

            // ── 版本更新对话框 ──
            if (showUpdateDialog && state.updateInfo != null) {
                // The enclosing if has just checked updateInfo for null. If updateInfo later
                // becomes null, the dialog disappears even while showUpdateDialog is still true.
                val info = state.updateInfo!!
                // isForce changes only the title and adds a warning line. Both buttons and outside
                // taps still close the dialog the same way whatever its value.
                AlertDialog(
                    onDismissRequest = { showUpdateDialog = false },
                    confirmButton = {
                        // "立即更新" = 直接下载并安装，无需跳浏览器
                        TextButton(onClick = {
                            showUpdateDialog = false
                            startUpdateDownload(context, viewModel, scope)
                        }) { Text("立即更新") }
                    },
                    dismissButton = {
                        TextButton(onClick = { showUpdateDialog = false }) { Text("稍后再说") }
                    },
                    title = {
                        Text(if (info.isForce) "发现重要更新" else "发现新版本",
                            fontWeight = FontWeight.Bold)
                    },
                    text = {
                        Column {
                            // Shows the installed version from UpdateChecker against the latest
                            // version reported in updateInfo.
                            Text("v$versionName → v${info.latestVersionName}",
                                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.height(8.dp))
                            // A blank changelog is skipped entirely rather than drawn as an empty
                            // text line.
                            if (info.changelog.isNotBlank()) {
                                Text(info.changelog, fontSize = 13.sp, lineHeight = 20.sp)
                            }
                            Spacer(Modifier.height(8.dp))
                            Text("点「立即更新」后下载安装包并自动安装（需允许安装未知来源）。",
                                fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                lineHeight = 17.sp)
                            if (info.isForce) {
                                Spacer(Modifier.height(4.dp))
                                Text("此更新为必要升级，不升级无法使用。",
                                    fontSize = 11.sp, color = ColorError, lineHeight = 17.sp)
                            }
                        }
                    }
                )
            }

            // ── 更新下载中指示 ──
            if (state.updateDownloading) {
                // This dialog has no buttons and ignores dismissal, so the user cannot close it.
                // It disappears only when state.updateDownloading becomes false.
                AlertDialog(
                    onDismissRequest = {},
                    confirmButton = {},
                    title = { Text("正在下载更新") },
                    text = {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                            // updateProgress is truncated to an integer percent. A negative value
                            // is treated as unknown size and shows the indeterminate spinner.
                            // Otherwise, for example, 42.7 becomes 42 and the bar is drawn at
                            // 0.42.
                            val pct = state.updateProgress.toInt()
                            if (pct < 0) {
                                // 大小未知：不确定进度条
                                CircularProgressIndicator()
                                Spacer(Modifier.height(8.dp))
                                Text("正在下载安装包…", fontSize = 12.sp)
                            } else {
                                LinearProgressIndicator(progress = pct / 100f, modifier = Modifier.fillMaxWidth())
                                Spacer(Modifier.height(8.dp))
                                Text("$pct%", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            }
                            Spacer(Modifier.height(8.dp))
                            Text("下载完成后将弹出安装界面", fontSize = 11.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                )
            }
        }
    }
}

/**
 * The install permission is checked before any download. Without it, a toast asks the user to
 * allow installs and the per-app unknown-sources settings page is opened. The function then
 * returns, so the user must tap update again afterwards. With permission, the download runs in the
 * caller's scope and its file goes to installApk, while a null result shows a network-failure
 * toast.
 */
private fun startUpdateDownload(context: Context, viewModel: BruxismViewModel, scope: CoroutineScope) {
    // 需要用户显式授权"安装未知来源应用"
    if (!context.packageManager.canRequestPackageInstalls()) {
        android.widget.Toast.makeText(
            context,
            "请先允许「安装未知应用」，授权后重新点击立即更新",
            android.widget.Toast.LENGTH_LONG
        ).show()
        // runCatching absorbs any exception from building the intent or starting the settings
        // activity, leaving only the toast shown above.
        runCatching {
            val intent = android.content.Intent(
                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                android.net.Uri.parse("package:${context.packageName}")
            )
            context.startActivity(intent)
        }
        return
    }
    // The scope is the screen's composition scope, so leaving the screen cancels the coroutine
    // waiting on downloadUpdate.
    scope.launch {
        val apkFile = viewModel.downloadUpdate()
        if (apkFile != null) installApk(context, apkFile)
        else android.widget.Toast.makeText(context, "下载失败，请检查网络后重试",
            android.widget.Toast.LENGTH_LONG).show()
    }
}

/**
 * The APK is handed to the system installer through a content URI, not a file path. The authority
 * is the package name plus ".fileprovider". An exception from getUriForFile or startActivity ends
 * in a toast that includes the exception message.
 */
private fun installApk(context: Context, apkFile: File) {
    try {
        val uri = androidx.core.content.FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", apkFile
        )
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // This grant lets the installer activity read the content URI it receives.
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    } catch (e: Exception) {
        android.widget.Toast.makeText(context, "无法打开安装器: ${e.message}",
            android.widget.Toast.LENGTH_LONG).show()
    }
}

/**
 * The whole card is the tap target. When selected, the container color changes, an outlined border
 * is added, the leading icon is tinted primary and a trailing check icon appears. These changes
 * are driven only by the selected argument.
 */
@Composable
private fun SensitivityOption(
    icon: ImageVector, title: String, subtitle: String,
    selected: Boolean, onClick: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor =
                if (selected) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surfaceVariant
        ),
        border = if (selected) CardDefaults.outlinedCardBorder() else null
    ) {
        // The text column takes the remaining width, so the trailing check icon stays at the right
        // edge.
        Row(Modifier.padding(16.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null,
                tint = if (selected) MaterialTheme.colorScheme.primary
                       else MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Medium)
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            if (selected) {
                Icon(Icons.Default.CheckCircle, contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/**
 * Places the label at the left and the value at the right using SpaceBetween. A long value pushes
 * into the label's space because neither side is weighted.
 */
@Composable
internal fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * clickable comes before the vertical padding in the modifier chain, so the padded area also
 * responds to taps. The title takes the remaining width, keeping the chevron at the right edge.
 */
@Composable
internal fun ClickableRow(title: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(10.dp))
        Text(title, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
