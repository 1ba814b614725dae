/*
 * Plays one audio URL at a time through a single MediaPlayer kept in an atomic reference, and
 * pushes every change of currentUrl and playing to the listener. toggle either stops the same URL
 * or replaces whatever was loaded. stop and releaseInternal both take the player with getAndSet,
 * so each player is released once.
 */
package com.garmevik.bruxism.api

import android.media.MediaPlayer
import java.util.concurrent.atomic.AtomicReference

/**
 * 单例语音播放器，保证全局同一时刻只有一路声音在放。
 *
 * 通过 [listener] 把"当前播哪个 URL + 是否在放"广播出去，
 * 让点击按钮一律切换播放/停止，而不是重新播一遍。
 */
object VoicePlayer {

    private val playerRef = AtomicReference<MediaPlayer?>(null)

    @Volatile
    var currentUrl: String? = null
        private set

    @Volatile
    var playing: Boolean = false
        private set

    /** 参数是 (currentUrl, playing)。 */
    @Volatile
    var listener: ((String?, Boolean) -> Unit)? = null

    private fun notifyChanged() {
        listener?.invoke(currentUrl, playing)
    }

    /**
     * 切换语音：
     *  - 如果点的是当前正在放的 URL → 停止；
     *  - 否则先停止之前的，再播新的。
     */
    fun toggle(url: String) {
        // playing turns true before preparation ends, so a second tap while the URL is still
        // loading also stops it.
        if (currentUrl == url && playing) {
            stop()
            return
        }
        stop()
        currentUrl = url
        playing = true
        notifyChanged()
        try {
            val mp = MediaPlayer()
            // Stored at once, so a failing setDataSource or prepare releases it in releaseInternal.
            playerRef.set(mp)
            mp.setDataSource(url)
            mp.setOnCompletionListener { releaseInternal() }
            // Returning true marks the error as handled, so the completion listener does not fire
            // as well.
            mp.setOnErrorListener { _, _, _ ->
                releaseInternal()
                true
            }
            mp.prepareAsync()
            mp.setOnPreparedListener { prepared ->
                try { prepared.start() } catch (_: Exception) {}
            }
        } catch (_: Exception) {
            releaseInternal()
        }
    }

    /** 主动停止。 */
    fun stop() {
        val mp = playerRef.getAndSet(null)
        if (mp != null) {
            try { mp.stop() } catch (_: Exception) {}
            try { mp.release() } catch (_: Exception) {}
        }
        currentUrl = null
        playing = false
        notifyChanged()
    }

    /**
     * Used after completion, errors and setup failure, when the player has finished or never
     * started, so it skips stop.
     */
    private fun releaseInternal() {
        val mp = playerRef.getAndSet(null)
        if (mp != null) {
            try { mp.release() } catch (_: Exception) {}
        }
        currentUrl = null
        playing = false
        notifyChanged()
    }

    /** 是否正在播报给定 URL（按钮图标展示用）。 */
    fun isPlaying(url: String): Boolean = playing && currentUrl == url
}
