/*
 * Asks the backend for its latest release, keeps it only when its version is newer than the
 * installed one, and can then download the APK to cache. Both suspend functions run on the IO
 * dispatcher and share one OkHttpClient. Any failure is reported as null instead of being thrown.
 */
package com.garmevik.bruxism

import android.content.Context
import com.garmevik.bruxism.api.BackendConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** 后端发布的最新版本。 */
data class UpdateInfo(
    val latestVersionName: String,
    val changelog: String,
    val isForce: Boolean,
    val apkUrl: String,
)

/**
 * 检查更新：GET /app/latest → {version_name, changelog, force, apk_url}（404 = 尚无发布），
 * 比已安装的 versionName 新才返回 UpdateInfo；安装包下载到 cacheDir（FileProvider 可供安装器读取）。
 */
object UpdateChecker {
    /**
     * One client serves both calls, so they share its connection pool.
     */
    private val client = OkHttpClient()

    /**
     * Falls back to an empty string when versionName is null; isNewer reads that as version 0.
     */
    fun currentVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /** 有更新版本时返回其信息；已是最新、无发布或失败时返回 null。 */
    suspend fun checkUpdate(context: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        // Network errors, malformed JSON and the error thrown for an empty body all end in the
        // catch and return null.
        try {
            val req = Request.Builder().url("${BackendConfig.BASE_URL}/app/latest").get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val json = JSONObject(resp.body?.string().orEmpty())
                val info = UpdateInfo(
                    latestVersionName = json.optString("version_name", ""),
                    changelog = json.optString("changelog", ""),
                    isForce = json.optBoolean("force", false),
                    apkUrl = json.optString("apk_url", ""),
                )
                // A missing version_name becomes "", which compares as 0 and is therefore never
                // newer.
                info.takeIf { isNewer(it.latestVersionName, currentVersionName(context)) }
            }
        } catch (_: Exception) {
            null
        }
    }

    /** 逐段比较数字版本号，如 1.2.10 > 1.2.9。 */
    private fun isNewer(latest: String, current: String): Boolean {
        // Splits on '.' and '-', and non-numeric parts count as 0. For example, 1.2.10 gives
        // [1,2,10] and 1.2.9 gives [1,2,9], so the third step is +1 and the result is true.
        // Missing trailing parts count as 0, so 1.2 equals 1.2.0.
        val a = latest.split('.', '-').map { it.toIntOrNull() ?: 0 }
        val b = current.split('.', '-').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    /** 下载安装包到 cacheDir/update.apk；进度为百分比（0~100），大小未知时为 -1。失败返回 null。 */
    suspend fun downloadApk(context: Context, url: String, onProgress: (Float) -> Unit): File? =
        withContext(Dispatchers.IO) {
            // The fixed file name means each download overwrites the previous one.
            val file = File(context.cacheDir, "update.apk")
            try {
                client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                    val body = resp.body
                    if (!resp.isSuccessful || body == null) return@withContext null
                    // contentLength is -1 when the server sends no length, which leads to progress
                    // -1.
                    val total = body.contentLength()
                    var done = 0L
                    body.byteStream().use { input ->
                        file.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                // Called on the IO thread after each chunk. For example, 500000 of
                                // 2000000 bytes reports 25.
                                onProgress(if (total > 0) (done * 100 / total).toFloat() else -1f)
                            }
                        }
                    }
                }
                file
            } catch (_: Exception) {
                // Removes a partially written file after a failure.
                file.delete()
                null
            }
        }
}
