package com.garmevik.bruxism

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * 麦克风权限管理工具类
 *
 * 管理录音权限的授权状态检查、拒绝记录与静默窗口的标记
 *
 * 权限静默窗口机制：
 * 用户拒绝麦克风权限后记录拒绝时间，静默期内视为不应再自动请求权限。
 * 静默期设置为 2 天。
 */
object MicPermission {
    /** SharedPreferences 文件名 */
    private const val PREFS = "garmevik_perm"
    /** 记录拒绝时间的键名 */
    private const val KEY_DENIED_AT = "mic_denied_at"
    /** 静默窗口时长：2 天（毫秒值） */
    private const val SILENT_WINDOW_MS = 2L * 24 * 60 * 60 * 1000

    /**
     * 检查麦克风录音权限是否已授予
     *
     * @param context 应用上下文，用于权限检查
     * @return 如果权限已授予返回 true，否则返回 false
     */
    fun isGranted(context: Context): Boolean {
        // 使用 ContextCompat 检查 RECORD_AUDIO 权限是否为 PERMISSION_GRANTED
        return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 判断当前是否处于权限拒绝后的静默期内
     *
     * @param context 应用上下文，用于读取 SharedPreferences
     * @return 如果处于静默期返回 true，否则返回 false
     */
    fun inSilentWindow(context: Context): Boolean {
        // 读取上次拒绝权限的时间戳
        val deniedAt =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .getLong(KEY_DENIED_AT, 0L)
        // 如果从未拒绝过（时间戳为 0），不在静默期
        if (deniedAt <= 0L) return false
        // 判断距离上次拒绝的时间是否小于设定的静默窗口时长（2 天）
        return System.currentTimeMillis() - deniedAt < SILENT_WINDOW_MS
    }

    /**
     * 标记权限被拒绝，记录当前时间戳进入静默期
     *
     * @param context 应用上下文，用于写入 SharedPreferences
     */
    fun markDenied(context: Context) {
        // The stamp opens a window of 172,800,000 ms (2 × 24 × 60 × 60 × 1000). Calling again
        // restarts it from now. apply() writes to disk in the background, but an immediate
        // inSilentWindow call already sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_DENIED_AT, System.currentTimeMillis())
                .apply()
    }

    /**
     * 清除拒绝标记，结束静默期
     *
     * @param context 应用上下文，用于删除 SharedPreferences 中的记录
     */
    fun clearDenied(context: Context) {
        // With the key gone, inSilentWindow reads the default 0 and returns false. If the device
        // clock is set back before a stored stamp, the difference goes negative and the window
        // lasts longer.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_DENIED_AT)
                .apply()
    }
}
