/*
 * Runs microphone recording as a service that can first wait in a standby foreground state and
 * later capture to an AAC file in app-specific external storage. Intents carrying the four action
 * strings reach onStartCommand, which moves the flags isPrepared, isRecording and isStopping
 * between idle, standby and recording. Bound in-process clients read the public state through
 * LocalBinder. While recording, the file path is kept in SharedPreferences and a partial wake lock
 * is held; a normal stop clears both, so a path still stored at a later launch marks an
 * interrupted session. Stopping also sends a stop action to WhiteNoiseService and removes the
 * notification before stopSelf.
 */
package com.garmevik.bruxism

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 录音前台服务 — 上锁息屏后不停止录音。
 *
 * 使用 MediaRecorder + Foreground Service 组合：
 * - AudioSource.MIC：只录麦克风
 * - 前台服务通知栏常驻
 * - WakeLock 防止 CPU 休眠
 * - 可先 PREPARE 进入待命，白噪音播放结束后再 START 真正录音
 *
 * 状态机：
 *   idle → prepared（startForeground 待命）→ recording → idle
 *                    ↓ CANCEL
 *                  idle（移除前台通知，不保存）
 */
class RecordingService : Service() {

    /**
     * Written only in startRecording; stopRecording and cleanupRecording set it to null so no
     * later call reaches a released recorder through the field.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Held only from a successful recorder start until stopRecording; the acquire timeout caps it
     * at 12 hours even if stop never runs.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private val binder = LocalBinder()

    /**
     * Volatile so reads from other threads see the latest value; only this service writes it.
     */
    @Volatile
    var isRecording = false
        private set
    /**
     * A normal stop does not clear it, so after stopping it still names the last file; only a
     * failed start sets it back to null.
     */
    var currentRecordingFile: File? = null
        private set
    var currentRecordingUri: Uri? = null
        private set
    /**
     * Wall-clock milliseconds taken before the recorder is built; getElapsedSeconds measures from
     * here.
     */
    var startTime: Long = 0
        private set

    /**
     * 前台服务已建立，等待白噪音播放结束后调 START_RECORDING。
     * true 表示当前处于「待命」状态，前台通知为待命文案。
     */
    @Volatile
    var isPrepared = false
        private set

    /** 守卫:防止重复触发 stopRecording */
    @Volatile private var isStopping = false

    /**
     * Gives in-process bound clients the service instance itself, so they read its state and call
     * getElapsedSeconds directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): RecordingService = this@RecordingService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * An unknown action does nothing but still returns START_STICKY. Example: PREPARE then, later,
     * START moves idle to standby to recording with only one startForeground call.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // intent=null 意味着服务被系统重建，此时录音已中断，
        // 直接 stopSelf() 结束重建，不再继续。
        if (intent == null) {
            Log.w(TAG, "服务被系统重建，录音已中断")
            stopSelf()
            return START_NOT_STICKY
        }
        when (intent.action) {
            ACTION_PREPARE -> prepareRecording()
            ACTION_START -> startRecording()
            ACTION_STOP -> stopRecording()
            ACTION_CANCEL -> cancelPrepared()
        }
        return START_STICKY
    }

    /**
     * 启动前台服务进入待命（在白噪音播放前调用）。
     * **不启动录音**，直到 START_RECORDING 到达。
     */
    private fun prepareRecording() {
        // Both guards turn repeated PREPARE intents into no-ops, so startForeground runs at most
        // once per standby.
        if (isRecording) return
        if (isPrepared) return
        try {
            // isPrepared is set only after startForeground succeeds; if it throws, the service
            // stays idle and a later START calls startForeground itself.
            startForeground(NOTIFICATION_ID, buildNotification("整夜监测待命"))
            isPrepared = true
            Log.i(TAG, "microphone 前台服务已建立（待命），等待白噪音播放结束")
        } catch (e: Exception) {
            Log.w(TAG, "prepare 前台服务失败", e)
        }
    }

    /**
     * 取消待命。
     * 移除前台通知 + stopSelf，不写音频文件。
     */
    private fun cancelPrepared() {
        // Does nothing while recording or outside standby, so a stray CANCEL cannot end a live
        // recording.
        if (isRecording) return
        if (!isPrepared) return
        isPrepared = false
        // Any error from stopForeground is swallowed so stopSelf still runs.
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        stopSelf()
        Log.i(TAG, "待命已取消")
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * The channel must exist before any startForeground call because every notification names
     * CHANNEL_ID; onCreate runs before onStartCommand, which keeps that order.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "录音状态",
            NotificationManager.IMPORTANCE_LOW  // LOW = 无声音
        ).apply {
            description = "显示整夜录音状态"
            setShowBadge(false)
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(channel)
    }

    /**
     * Order matters: foreground state and flags are settled first, and the path is persisted
     * before the recorder is prepared, so a process killed mid-recording leaves a path for
     * getInterruptedRecording.
     */
    private fun startRecording() {
        if (isRecording) return
        val context = this

        // 权限守卫：没有麦克风权限时停止服务而非崩溃
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "无 RECORD_AUDIO 权限，无法启动录音前台服务")
            stopSelf()
            return
        }

        // 若之前 prepare 已建立前台服务，只更新通知文案；否则直接 startForeground。
        if (!isPrepared) {
            try {
                startForeground(NOTIFICATION_ID, buildNotification())
            } catch (e: Exception) {
                Log.w(TAG, "startForeground(microphone) 失败，降级为普通服务录音", e)
            }
        } else {
            try {
                val nm = getSystemService(NotificationManager::class.java)
                // In standby the notification already exists; notify with the same NOTIFICATION_ID
                // replaces its title instead of starting foreground again.
                nm?.notify(NOTIFICATION_ID, buildNotification("牙夜静 · 正在录音"))
            } catch (e: Exception) {
                Log.w(TAG, "通知更新失败", e)
            }
        }
        isPrepared = false
        isRecording = true
        isRecordingActive = true
        // 新录音启动前复位守卫(防止上一次 stop 残留的 true 阻止本次正常停止)
        isStopping = false
        startTime = System.currentTimeMillis()

        try {
            // Local time at one-second resolution, so a start at 23:05:09 gives a name ending in
            // _230509.m4a.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val fileName = "bruxism_${timeStamp}.m4a"
            // getExternalFilesDir(null) is app-specific storage, which needs no storage
            // permission; mkdirs creates the folder on first use.
            val dir = File(getExternalFilesDir(null), RECORDING_FOLDER)
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, fileName)
            currentRecordingFile = file
            currentRecordingUri = Uri.fromFile(file)
            saveRecordingFile(context, file)  // 持久化，App 被杀后可检测到中断的录音

            // MIC 音源，MPEG_4 容器 + AAC 编码
            mediaRecorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // 48 kHz mono AAC at 96 kbps is 12,000 bytes of audio per second, about 43 MB per
                // hour.
                setAudioSamplingRate(SAMPLE_RATE)
                setAudioChannels(CHANNEL_COUNT)
                setAudioEncodingBitRate(BIT_RATE)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }

            // Taken only after start succeeds, so the failure path below has no lock to release.
            acquireWakeLock()
            Log.i(TAG, "录音开始 (MediaRecorder, MIC) → ${file.absolutePath}")
        } catch (e: Exception) {
            // Rolls back every step above: releases a half-built recorder, removes the stored path
            // and the partial file, resets the flags and leaves foreground, so a failed start is
            // never reported later as interrupted.
            Log.e(TAG, "启动录音失败", e)
            cleanupRecording()
            clearRecordingState(context)
            isRecording = false
            isRecordingActive = false
            isStopping = false
            currentRecordingFile?.delete()
            currentRecordingFile = null
            currentRecordingUri = null
            // 兜底调一次 stopForeground + stopSelf，避免遗留前台服务
            try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
            stopSelf()
        }
    }

    /**
     * Reached from ACTION_STOP, including the notification button, and from onDestroy; outside a
     * recording it ends standby instead.
     */
    private fun stopRecording() {
        if (!isRecording) {
            // 待命中点「停止录音」：结束待命，并停掉白噪音，免得它的定时器随后仍启动录音
            if (isPrepared) runCatching {
                startService(Intent(this, WhiteNoiseService::class.java).setAction(WhiteNoiseService.ACTION_STOP))
            }
            cancelPrepared()
            return
        }
        // 幂等守卫:避免重复 stop
        if (isStopping) return
        // Set before teardown begins and reset only when the next recording starts.
        isStopping = true

        // The field is detached first so cleanupRecording, called below, finds null and does not
        // release this object again.
        val mr = mediaRecorder
        mediaRecorder = null

        // stop/release 各自独立 try,避免前一步抛异常后下一步不执行导致 native 资源泄漏
        if (mr != null) {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example a stop right after start; the error is swallowed and the file stays as it
            // is.
            try { mr.stop() } catch (_: Exception) {}
        }
        if (mr != null) {
            try { mr.release() } catch (_: Exception) {}
        }

        isRecording = false
        isRecordingActive = false

        // 同时通知 WhiteNoiseService 停止播放
        try {
            startService(
                Intent(this, WhiteNoiseService::class.java).setAction(WhiteNoiseService.ACTION_STOP)
            )
        } catch (_: Throwable) {}

        val file = currentRecordingFile
        // Only logs the size, for example 5,242,880 bytes prints 5120KB; nothing is deleted here.
        if (file != null && file.exists() && file.length() > 0) {
            Log.i(TAG, "录音结束 → ${file.absolutePath} (${file.length() / 1024}KB)")
        }

        // Clearing the stored path marks this session as finished, so getInterruptedRecording will
        // not report its file.
        cleanupRecording()
        clearRecordingState(this)
        releaseWakeLock()
        // 先移除前台通知再 stopSelf
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Throwable) {}
        stopSelf()
    }

    /**
     * Shared by the failed-start path and the stop path; on the failed path the recorder may never
     * have reached start.
     */
    private fun cleanupRecording() {
        isRecording = false
        try {
            mediaRecorder?.release()
        } catch (e: Exception) {
            // 忽略 release 异常（native 对象可能已释放）
        }
        mediaRecorder = null
    }

    private fun acquireWakeLock() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "garmevik:recording"
        ).apply {
            // 12 × 60 × 60 × 1000 = 43,200,000 ms; after that the system drops the lock by itself.
            acquire(12 * 60 * 60 * 1000L) // 最多 12 小时
        }
    }

    private fun releaseWakeLock() {
        wakeLock?.let {
            // The isHeld check matters because releasing a lock that has already timed out throws
            // a RuntimeException.
            if (it.isHeld) it.release()
        }
        wakeLock = null
    }

    /**
     * Standby passes its own title; the recording path uses the default. Request codes 0 and 1
     * keep the activity and service PendingIntents distinct.
     */
    private fun buildNotification(title: String = "牙夜静 · 正在录音"): Notification {
        val context: Context = this
        val pendingIntent = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val stopIntent = Intent(context, RecordingService::class.java).apply {
            action = ACTION_STOP
        }
        // The button sends ACTION_STOP back here: in standby it ends standby, while recording it
        // stops and keeps the file.
        val stopPendingIntent = PendingIntent.getService(
            context, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText("整夜磨牙监测中")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_media_pause, "停止录音", stopPendingIntent)
            .build()
    }

    /**
     * Integer division truncates, for example 125,900 ms gives 125; returns 0 in standby and after
     * a stop.
     */
    fun getElapsedSeconds(): Long {
        return if (isRecording) (System.currentTimeMillis() - startTime) / 1000 else 0
    }

    /**
     * Stops a live recording if the service is destroyed without a STOP; standby is left as is.
     */
    override fun onDestroy() {
        if (isRecording) {
            stopRecording()
        }
        super.onDestroy()
    }

    /**
     * The action strings form the intent contract for callers; the state helpers live here so
     * other components can check for an interrupted session without binding.
     */
    companion object {
        const val ACTION_PREPARE = "com.garmevik.bruxism.PREPARE_RECORDING"
        const val ACTION_START = "com.garmevik.bruxism.START_RECORDING"
        const val ACTION_STOP = "com.garmevik.bruxism.STOP_RECORDING"
        const val ACTION_CANCEL = "com.garmevik.bruxism.CANCEL_RECORDING"
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "garmevik_recording"
        const val RECORDING_FOLDER = "Recordings"
        const val SAMPLE_RATE = 48000
        const val BIT_RATE = 96000
        const val CHANNEL_COUNT = 1
        const val TAG = "GARMEVIK_Recorder"

        /** 当前是否有录音进行中 */
        @Volatile
        var isRecordingActive = false

        // 持久化当前录音文件路径，用于检测被中断的录音
        private const val PREFS_NAME = "garmevik_recording_state"
        private const val KEY_RECORDING_FILE = "recording_file_path"
        private const val KEY_RECORDING_FILE_NAME = "recording_file_name"

        /**
         * apply() updates memory at once and writes to disk in the background; the absolute path
         * is what getInterruptedRecording reads back.
         */
        fun saveRecordingFile(context: Context, file: File) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_RECORDING_FILE, file.absolutePath)
                .putString(KEY_RECORDING_FILE_NAME, file.name)
                .apply()
        }

        /**
         * Called after a normal stop, after a failed start, and when getInterruptedRecording finds
         * no usable file.
         */
        fun clearRecordingState(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_RECORDING_FILE)
                .remove(KEY_RECORDING_FILE_NAME)
                .apply()
        }

        /**
         * 检查是否有被中断的录音文件：仍在持久化状态里且文件存在、非空即返回。
         * 若文件不存在或为空则清除状态并返回 null。
         */
        fun getInterruptedRecording(context: Context): File? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // No stored key means no open session, so null is returned without touching
            // preferences.
            val path = prefs.getString(KEY_RECORDING_FILE, null) ?: return null
            val file = File(path)
            return if (file.exists() && file.length() > 0) file else { clearRecordingState(context); null }
        }
    }
}
