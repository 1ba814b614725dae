/*
 * Copies recent recording files from the app's private external files folder into the public
 * Music/Recordings area and leaves the originals in place. exportRecent filters files by name
 * prefix and modification time, then sends each one either to a MediaStore insert (API 29+) or to
 * a direct file copy followed by a scan broadcast (older versions). It tallies successes and
 * failures in a Result. countRecent applies the same filter without copying. Per-file errors are
 * logged and counted rather than thrown to the caller.
 */
package com.garmevik.bruxism

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 录音文件导出器——把私有目录的录音文件复制到公共"音乐/Recordings/"目录。
 *
 * 实现：
 *  - Android 10+（API 29+）：用 MediaStore.Audio
 *  - Android 9 及更早：用 Environment.getExternalStoragePublicDirectory
 *
 * 不删除私有原件。
 */
object RecordingExporter {

    private const val TAG = "GARMEVIK_Export"

    data class Result(
        val exported: Int,
        val failed: Int,
        val target: String
    )

    /**
     * 导出最近 N 天的录音到公共音乐目录。
     * 异步：调用方应在协程中调用。
     */
    suspend fun exportRecent(
        context: Context,
        days: Int,
    ): Result = withContext(Dispatchers.IO) {
        /**
         * Example: days=7 gives 7*24*3600 = 604800 seconds, times 1000L = 604,800,000 ms before
         * now. days=0 keeps only files modified at or after this instant.
         */
        val cutoffMs = System.currentTimeMillis() - days * 24 * 3600 * 1000L
        val srcDir = File(context.getExternalFilesDir(null), RecordingService.RECORDING_FOLDER)
        /**
         * listFiles returns null when the folder is absent or unreadable, so this yields no
         * candidates and a 0/0 Result. Sorting by name makes the export order repeatable.
         */
        val candidates = (srcDir.listFiles() ?: emptyArray())
            .filter { f -> f.isFile && f.name.startsWith("bruxism_") && f.lastModified() >= cutoffMs }
            .sortedBy { it.name }

        var exported = 0
        var failed = 0

        /**
         * Each file succeeds or fails on its own, so one failure does not stop the remaining
         * copies.
         */
        candidates.forEach { src ->
            val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                exportViaMediaStore(context, src)
            } else {
                exportViaPublicDir(context, src)
            }
            if (ok) exported++ else failed++
        }
        Log.i(TAG, "导出完成：成功 $exported / 失败 $failed（最近 $days 天）")
        /**
         * The target label is the same fixed text on both API branches.
         */
        Result(exported, failed, "音乐/Recordings")
    }

    /** 只统计，不实际复制 */
    fun countRecent(context: Context, days: Int): Int {
        // This filter must stay identical to the one in exportRecent, or the count shown before
        // exporting will differ from the files actually attempted.
        val cutoffMs = System.currentTimeMillis() - days * 24 * 3600 * 1000L
        val srcDir = File(context.getExternalFilesDir(null), RecordingService.RECORDING_FOLDER)
        return (srcDir.listFiles() ?: emptyArray())
            .count { f -> f.isFile && f.name.startsWith("bruxism_") && f.lastModified() >= cutoffMs }
    }

    private fun exportViaMediaStore(context: Context, src: File): Boolean {
        return try {
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, src.name)
                put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp4")
                put(
                    MediaStore.Audio.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_MUSIC + "/Recordings/"
                )
                // IS_PENDING=1 keeps other apps from seeing the entry until the copy finishes.
                // It is cleared once the copy below finishes.
                put(MediaStore.Audio.Media.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            // A null insert result returns false, which the caller counts as one failed file.
            val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            // A null output stream counts as a failure, like a null insert result. A failed copy
            // removes the pending entry, so no empty or partial entry stays in the media store.
            try {
                resolver.openOutputStream(uri)?.use { out ->
                    FileInputStream(src).use { input -> input.copyTo(out) }
                } ?: throw IOException("无法打开输出流")
            } catch (e: Exception) {
                // Deleting the half-written entry before rethrowing lets the outer catch log the
                // error and return false.
                resolver.delete(uri, null, null)
                throw e
            }
            // Clearing the values means the update changes only IS_PENDING and does not resend the
            // name, type or path.
            values.clear()
            values.put(MediaStore.Audio.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            Log.i(TAG, "已导出: ${src.name}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "导出失败 ${src.name}: ${e.message}")
            false
        }
    }

    private fun exportViaPublicDir(context: Context, src: File): Boolean {
        return try {
            val music = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC
            )
            val targetDir = File(music, "Recordings").apply { if (!exists()) mkdirs() }
            val target = File(targetDir, src.name)
            // overwrite=true replaces a same-named file from an earlier export instead of
            // throwing.
            src.copyTo(target, overwrite = true)
            // 通知媒体库扫描
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                data = Uri.fromFile(target)
            }
            // The broadcast asks the media scanner to index the copied file, so it appears in
            // music apps.
            context.sendBroadcast(intent)
            Log.i(TAG, "已导出: ${target.absolutePath}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "导出失败 ${src.name}: ${e.message}")
            false
        }
    }
}
