/*
 * Plays a looping sound file from the app's private "sounds" folder as a foreground service, stops
 * it after a set number of minutes, and can then hand off to RecordingService. onStartCommand
 * routes play and stop intents. startPlaying resolves the file, builds the MediaPlayer and starts
 * a coroutine timer whose expiry calls finishPlayback. stopPlaying is the shared teardown for the
 * player, the timer and audio focus, and runs before every new playback and on destroy.
 */
package com.garmevik.bruxism

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 白噪音播放服务
 * 
 * 特性：
 * 1. 运行时降级：MP3/FLAC 文件缺失时停止服务
 * 2. 定时器：用户设定时长后停止播放
 * 3. 可选自动录制：定时器结束后触发 RecordingService
 */
class WhiteNoiseService : Service() {

    companion object {
        const val TAG = "GARMEVIK_WhiteNoise"
        const val CHANNEL_ID = "white_noise"
        const val NOTIFICATION_ID = 1002

        const val ACTION_PLAY = "com.garmevik.bruxism.action.WHITE_NOISE_PLAY"
        const val ACTION_STOP = "com.garmevik.bruxism.action.WHITE_NOISE_STOP"
        const val EXTRA_SOUND = "sound"
        const val EXTRA_DURATION_MIN = "duration_min"
        /** 播放结束后自动启动录制 */
        const val EXTRA_AUTO_RECORD = "auto_record"
    }

    /**
     * Non-null only after a source has been prepared and started; replaced on each play request.
     */
    private var player: MediaPlayer? = null
    /**
     * Cancelled in stopPlaying so a timer left from an earlier request cannot end a newer
     * playback.
     */
    private var timerJob: Job? = null
    /**
     * Read only when the timer fires, so it reflects the most recent ACTION_PLAY intent.
     */
    private var autoRecord: Boolean = false
    /**
     * The main dispatcher runs timer callbacks on the same thread as the lifecycle methods; the
     * scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action falls through to the else branch and just stops the
        // service.
        when (intent?.action) {
            ACTION_PLAY -> {
                val sound = intent.getStringExtra(EXTRA_SOUND) ?: "zhongyu"
                val durationMin = intent.getIntExtra(EXTRA_DURATION_MIN, 15)
                autoRecord = intent.getBooleanExtra(EXTRA_AUTO_RECORD, false)
                // The service goes foreground before the file lookup, so every failure path in
                // startPlaying must remove the foreground state again.
                startForeground(NOTIFICATION_ID, buildNotification("白噪音播放中"))
                startPlaying(sound, durationMin)
            }
            ACTION_STOP -> {
                stopPlaying()
                // 同时取消关联的 RecordingService 录制
                runCatching {
                    startService(android.content.Intent(this, RecordingService::class.java).apply {
                        action = RecordingService.ACTION_CANCEL
                    })
                }
                stopForegroundCompat()
                stopSelf()
            }
            else -> {
                stopSelf()
            }
        }
        // The system does not restart the service after killing it, so a play session is never
        // resumed automatically.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** 服务被外部停止或被系统销毁时：释放播放器并取消定时协程，免得之后回调已销毁的服务。 */
    override fun onDestroy() {
        stopPlaying()
        scope.cancel()
        super.onDestroy()
    }

    private fun startPlaying(sound: String, durationMin: Int) {
        // Releases any previous player and timer so a repeated play request cannot leave two
        // players running.
        stopPlaying()

        val mp3 = File(File(filesDir, "sounds"), "${sound}.mp3")
        val flac = File(File(filesDir, "sounds"), "${sound}.flac")
        // MP3 is preferred over FLAC, and a zero-length file counts as missing.
        val source = when {
            mp3.exists() && mp3.length() > 0 -> mp3
            flac.exists() && flac.length() > 0 -> flac
            else -> null
        }

        if (source == null) {
            stopForegroundCompat()
            stopSelf()
            return
        }

        val newPlayer = MediaPlayer()
        try {
            newPlayer.setDataSource(source.absolutePath)
            newPlayer.isLooping = true
            newPlayer.prepare()
            newPlayer.start()
        } catch (_: Exception) {
            runCatching { newPlayer.release() }
            stopForegroundCompat()
            stopSelf()
            return
        }
        // Assigned only after start succeeds, so player never holds an unprepared instance.
        player = newPlayer
        requestAudioFocus()

        timerJob = scope.launch {
            // Example: the default of 15 minutes gives 15 × 60,000 = 900,000 ms before
            // finishPlayback runs.
            delay(durationMin * 60_000L)
            finishPlayback()
        }
    }

    /**
     * 定时器结束后统一处理：
     * - autoRecord=true：启动 RecordingService，成功则更新通知，失败则停止服务
     * - autoRecord=false：直接停止服务
     */
    fun finishPlayback() {
        stopPlaying()
        if (autoRecord) {
            val recIntent = Intent(this, RecordingService::class.java).apply {
                action = RecordingService.ACTION_START
            }
            try {
                startService(recIntent)
                val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                mgr.notify(NOTIFICATION_ID, buildNotification("整夜监测中"))
                // 15 秒后若 RecordingService 未在录制，则停止自身，避免通知一直停留在"整夜监测中"
                scope.launch {
                    kotlinx.coroutines.delay(15_000)
                    // The flag is checked once after the delay; a recording that starts later does
                    // not keep the notification alive.
                    if (!RecordingService.isRecordingActive) {
                        stopForegroundCompat()
                        stopSelf()
                    }
                }
            } catch (_: Exception) {
                stopForegroundCompat()
                stopSelf()
            }
        } else {
            stopForegroundCompat()
            stopSelf()
        }
    }

    private fun stopPlaying() {
        // Safe to call repeatedly: each step is null-checked or wrapped, so a failing stop() does
        // not skip release() or the focus release.
        timerJob?.cancel()
        timerJob = null
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        releaseAudioFocus()
    }

    private fun buildNotification(text: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and the mutability
        // flag is required on Android 12 and later.
        val openPending = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Reusing NOTIFICATION_ID lets finishPlayback replace the text of the foreground
        // notification in place.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("牙夜静")
            .setContentText(text)
            .setContentIntent(openPending)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun createChannel() {
        // Low importance keeps the ongoing notification silent; the channel is created in
        // onCreate, before any startForeground call.
        val channel = NotificationChannel(CHANNEL_ID, "白噪音", NotificationManager.IMPORTANCE_LOW).apply {
            description = "显示白噪音播放状态"
            setShowBadge(false)
        }
        val mgr = getSystemService(NotificationManager::class.java)
        mgr?.createNotificationChannel(channel)
    }

    private fun stopForegroundCompat() {
        // API 33 replaced the boolean overload; both branches remove the notification together
        // with the foreground state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
    }

    private fun requestAudioFocus() {
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Failures are ignored so playback continues without audio focus.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        } catch (_: Exception) {
            // ignore
        }
    }

    private fun releaseAudioFocus() {
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Runs on every teardown through stopPlaying, even when focus was never requested.
            audioManager.abandonAudioFocus(null)
        } catch (_: Exception) {
            // ignore
        }
    }
}
