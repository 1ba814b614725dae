/*
 * Holds one MediaPlayer for the whole process and lets callers play, pause, seek and stop clips
 * keyed by an id. toggle sets currentId at once, prepares a player on a background thread and
 * stores it in playerRef only when it is ready. currentId and playerRef are the shared state that
 * every query reads. Each state change calls emit, which reports the active id and its playing
 * state to all listeners. Completion, errors and newer toggles go through stop or the id checks,
 * so a preparation that has been overtaken is dropped.
 */
package com.garmevik.bruxism.api

import android.media.MediaPlayer

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/**
 * 进程级全局单例的音频片段播放器。同一时刻只播放一段（点另一段会先停掉当前）。
 *
 * UI 通过 [addListener] 监听状态变化、[isActive]/[isPlaying] 判断自己是否
 * 正在播；回调在触发状态变化的线程上执行（需要刷新 UI 由监听方自行切主线程）。
 */
object ClipPlayer {
    // 异步准备失败时只用 compareAndSet 清掉自己设置的播放器。
    private val playerRef = AtomicReference<MediaPlayer?>(null)
    /**
     * This is set before the player exists, so isActive can be true while isPlaying is still false
     * during preparation.
     */
    @Volatile private var currentId: String? = null
    private val listeners = CopyOnWriteArrayList<(String?, Boolean) -> Unit>()

    /**
     * addIfAbsent stops the same lambda instance from being registered, and so called, twice.
     */
    fun addListener(l: (String?, Boolean) -> Unit) { listeners.addIfAbsent(l) }
    fun removeListener(l: (String?, Boolean) -> Unit) { listeners.remove(l) }

    private fun emit() {
        val id = currentId
        val playing = id != null && runCatching { playerRef.get()?.isPlaying }.getOrNull() == true
        // A listener that throws is swallowed so the remaining listeners still get notified.
        listeners.forEach { l -> runCatching { l(id, playing) } }
    }

    fun isActive(id: String): Boolean = currentId == id
    fun isPlaying(id: String): Boolean =
        currentId == id && (runCatching { playerRef.get()?.isPlaying }.getOrNull() == true)

    /** 播放进度 0~1（仅当前活动片段有效，其余返回 0）。 */
    fun progress(id: String): Float {
        if (currentId != id) return 0f
        val p = playerRef.get() ?: return 0f
        val dur = runCatching { p.duration }.getOrDefault(0)
        val pos = runCatching { p.currentPosition }.getOrDefault(0)
        // For example, 1500 ms into a 6000 ms clip gives 0.25, and an unknown duration of 0 gives
        // 0.
        return if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f
    }

    /** 跳转到 fraction(0~1) 处（仅当前活动片段有效）。 */
    fun seekTo(id: String, fraction: Float) {
        if (currentId != id) return
        val p = playerRef.get() ?: return
        val dur = runCatching { p.duration }.getOrDefault(0)
        if (dur > 0) runCatching { p.seekTo((fraction.coerceIn(0f, 1f) * dur).toInt()) }
    }

    /** 切换某段的播放：点的是当前活动同一段 → 暂停/继续；否则停掉旧的、播新的。 */
    fun toggle(id: String, url: String) {
        if (currentId == id) {
            val p = playerRef.get() ?: return
            if (runCatching { p.isPlaying }.getOrDefault(false)) runCatching { p.pause() }
            else runCatching { p.start() }
            emit()
            return
        }
        stop()
        currentId = id
        emit()
        // 异步准备：不阻塞调用线程。
        Thread {
            val p = MediaPlayer()
            try {
                p.setDataSource(url)
                p.prepare()
                // 若准备期间已被切换，丢弃。
                if (currentId != id) { runCatching { p.release() }; return@Thread }
                // stop also clears currentId, so a finished clip no longer counts as active.
                p.setOnCompletionListener { stop() }
                p.setOnErrorListener { _, _, _ -> stop(); true }
                // An older toggle may have stored its player after passing its id check; it is
                // released here, so only one clip plays and none leaks.
                playerRef.getAndSet(p)?.let { old -> runCatching { old.release() } }
                p.start()
                emit()
            } catch (_: Exception) {
                runCatching { p.release() }
                playerRef.compareAndSet(p, null)
                // The id is cleared only if no other clip was chosen meanwhile.
                if (currentId == id) currentId = null
                emit()
            }
        }.start()
    }

    fun stop() {
        // getAndSet hands the player to exactly one caller, so concurrent stops cannot release the
        // same player twice.
        playerRef.getAndSet(null)?.let { p ->
            runCatching { if (p.isPlaying) p.stop() }
            runCatching { p.reset() }
            runCatching { p.release() }
        }
        currentId = null
        emit()
    }
}
