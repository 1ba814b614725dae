/*
 * Holds one immutable snapshot of the app's state: flags for warm-up, upload, analysis, update
 * checking and downloading, and cloud clearing, plus the chosen audio file, user settings such as
 * sensitivity, retention and trend window, and loaded results, clips, feedback and notes. Every
 * field has a default, so AppState() with no arguments is a complete starting state.
 */
package com.garmevik.bruxism

import android.net.Uri
import com.garmevik.bruxism.api.BruxismClient
import java.io.File

/**
 * Being a data class, copy() can derive a new state that changes only the named fields, and equals
 * compares every field. Both progress fields start at 0f. The per-job maps and lists start empty,
 * and the nullable results start as null until something is loaded.
 */
data class AppState(
    val isWarming: Boolean = false,
    val isWarm: Boolean = false,
    val isUploading: Boolean = false,
    val uploadProgress: Float = 0f,
    val isAnalyzing: Boolean = false,
    val selectedFileUri: Uri? = null,
    val selectedFileName: String = "",
    val isImportedFile: Boolean = false,
    val recordingStartedAt: Long = 0L,  // 录音开始时间
    val sensitivity: String = "healthy",
    val retentionDays: Int = 7,        // 留存天数（默认 7）
    val trendDays: Int = 5,             // 趋势看最近几个晚上（默认 5）
    val lastUploadId: String = "",      // 上次上传的 upload_id
    val lastStartOffset: Double = 0.0,  // 上次分析的起始偏移
    val lastResult: BruxismClient.AnalysisResult? = null,
    val lastAutoNavigatedJobId: String = "",  // 上次自动跳转过的 job_id
    val error: String? = null,
    val history: List<BruxismClient.AnalysisResult> = emptyList(),
    val clipsByJob: Map<String, List<BruxismClient.ClipItem>> = emptyMap(),
    val clipsLoading: Boolean = false,
    val trend: BruxismClient.TrendResult? = null,
    val trendLoading: Boolean = false,
    val interruptedRecording: File? = null,
    val interruptedDismissed: Boolean = false,
    val isClearingCloud: Boolean = false,     // 一键清空云端正在进行
    val clearCloudResult: String? = null,     // 清空结果提示（成功/失败）
    val cloudQuotaFull: Boolean = false,      // 云端额度已满
    val updateInfo: UpdateInfo? = null,       // 最新版本信息
    val updateChecking: Boolean = false,      // 正在检查更新
    val updateDownloading: Boolean = false,   // 正在下载更新
    val updateProgress: Float = 0f,           // 下载进度
    val clipFeedback: Map<String, Map<Int, String>> = emptyMap(),   // 逐段反馈，job_id → (clipIdx → 反馈)
    val clipMarks: Map<String, List<Mark>> = emptyMap(),            // 逐段打标，job_id → 标记列表
    val remind: SleepReminder.Setting = SleepReminder.Setting(),    // 睡醒提醒设置
    val nightNotes: Map<String, Map<String, String>> = emptyMap(),  // 夜间备注，upload_id → (字段 → 值)
    val uploadNightNotes: Boolean = true,                           // 是否上传备注到云端
    val sessionExpired: Boolean = false,                            // 会话已过期
    val sessionNeedLogin: Boolean = false,                          // 需要登录
)
