/*
 * Runs the client side of the recording-analysis backend over HTTP. It submits a recording by URL
 * or by upload id, polls for a plain-text report, and turns that report into counts and
 * per-episode rows by matching labelled lines. analyze and analyzeByUploadId both go through
 * analyzeInternal. That method may first probe the health endpoint, then runs up to three submit,
 * poll and parse rounds. Every request goes through one OkHttpClient whose interceptors apply
 * AuthManager and SessionExpiry. The other methods delete cloud recordings, fetch clip metadata
 * grouped by request id, and pass feedback, profile and account calls to helpers on the IO
 * dispatcher.
 */
package com.garmevik.bruxism.api

import android.content.Context
import com.garmevik.bruxism.AnalyzeRecordingStart
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * pollIntervalMs and maxWaitMs only shape pollReport. The defaults give one poll every 10 s for up
 * to 15 minutes, so about 90 polls. With warmup false, analyzeInternal skips the health probe
 * entirely.
 */
class BruxismClient(
    private val context: Context,
    internal val apiUrl: String = BackendConfig.BASE_URL,
    private val warmup: Boolean = true,
    private val pollIntervalMs: Long = 10_000,
    private val maxWaitMs: Long = 15 * 60 * 1000,
) {

    companion object {
        const val DEFAULT_API = "https://api.sleep-analysis.example"
    }

    /**
     * Application interceptors run in the order they are added. AuthManager.applyAuth therefore
     * edits the request builder before SessionExpiry's interceptor sees the request. The read and
     * write timeouts are twice the connect timeout.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request().newBuilder()
            AuthManager.applyAuth(req, context)
            chain.proceed(req.build())
        }
        .addInterceptor(SessionExpiry.interceptor())
        .build()
    internal val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * start and end are seconds, read from the report's detail table after stripping a trailing
     * "s". micros is that row's last column.
     */
    data class EpisodeDetail(
        val index: Int,
        val start: Double,
        val end: Double,
        val micros: Int,
    )

    /**
     * A failed analysis has success false, an empty jobId and error set. parseReport never sets
     * savedAt or recordingStartedAt, so both stay 0 here.
     */
    data class AnalysisResult(
        val success: Boolean,
        val jobId: String,
        val durationMinutes: Double = 0.0,
        val durationSeconds: Int = 0,
        val episodes: Int = 0,
        val micros: Int = 0,
        val details: List<EpisodeDetail> = emptyList(),
        val reportText: String = "",
        val error: String? = null,
        val savedAt: Long = 0L,
        val recordingStartedAt: Long = 0L,
    )

    /**
     * This flag is per instance. Once a health check succeeds, later warmups return true at once
     * without any request.
     */
    private var warmed = false

    /**
     * Probes the health endpoint until it answers 2xx or 45 s pass. Non-2xx replies and exceptions
     * both lead to a 2 s pause and another try. The deadline is only checked between tries, so a
     * slow request can run past 45 s by up to the client's timeouts.
     */
    suspend fun warmupContainer(): Boolean = withContext(Dispatchers.IO) {
        if (warmed) return@withContext true
        val deadline = System.currentTimeMillis() + 45000
        while (System.currentTimeMillis() < deadline) {
            try {
                val req = Request.Builder().url("$apiUrl/health").build()
                val resp = client.newCall(req).execute()
                if (resp.isSuccessful) {
                    resp.close()
                    warmed = true
                    return@withContext true
                }
                resp.close()
            } catch (_: Exception) {}
            delay(2000)
        }
        false
    }

    /**
     * startOffset is sent only when it is positive, so the default of 0.0 leaves it out of the
     * request.
     */
    suspend fun analyze(
        audioUrl: String,
        mode: String = "healthy",
        startOffset: Double = 0.0,
        recordingStartedAt: Long = 0L,
    ): AnalysisResult =
        analyzeInternal(audioUrl, null, mode, startOffset, recordingStartedAt)

    /**
     * The start offset is fixed at 0.0, so the request carries upload_id and never start_offset.
     */
    suspend fun analyzeByUploadId(
        uploadId: String,
        mode: String = "healthy",
        recordingStartedAt: Long = 0L,
    ): AnalysisResult =
        analyzeInternal(null, uploadId, mode, 0.0, recordingStartedAt)

    private suspend fun analyzeInternal(
        audioUrl: String? = null,
        uploadId: String? = null,
        mode: String = "healthy",
        startOffset: Double = 0.0,
        recordingStartedAt: Long = 0L,
    ): AnalysisResult = withContext(Dispatchers.IO) {
        // The boolean from the warmup is ignored. Analysis goes ahead even when the health probe
        // timed out.
        if (warmup) warmupContainer()

        var lastError: String? = null
        // Each of the three rounds starts a fresh job. lastError is overwritten every round, so
        // the caller sees the reason from the last round only.
        for (attempt in 0 until 3) {
            val jobId = submitJob(audioUrl, uploadId, mode, startOffset, recordingStartedAt)
            if (jobId == null) {
                // A null job id means both submit tries failed, with a 30 s wait between them. The
                // loop then moves straight to the next round without pausing again.
                lastError = "云端服务启动中，请30秒后重试"
                continue
            }

            val result = pollReport(jobId)
            when (result) {
                is PollResult.Ok -> {
                    val parsed = parseReport(result.report, jobId)
                    // A report with neither a seconds value nor any episode count is treated as
                    // empty and sent back for a new job. This also applies to a report that parses
                    // to zero in both fields.
                    if (parsed.durationSeconds == 0 && parsed.episodes == 0) {
                        lastError = "检测到空结果，自动重试"
                        continue
                    }
                    return@withContext parsed
                }
                is PollResult.Failed -> {
                    // Failed and Timeout only record the reason. The loop then goes on to the next
                    // round.
                    lastError = result.error
                }
                is PollResult.Timeout -> {
                    lastError = "获取报告超时"
                }
            }
        }

        AnalysisResult(false, "", error = lastError ?: "分析失败")
    }

    private suspend fun submitJob(
        audioUrl: String?,
        uploadId: String?,
        mode: String,
        startOffset: Double = 0.0,
        recordingStartedAt: Long = 0L,
    ): String? {
        // url and upload_id are each added only when non-blank. A call with neither still sends
        // mode and recording_started_at.
        val body = JSONObject().apply {
            if (!audioUrl.isNullOrBlank()) put("url", audioUrl)
            if (!uploadId.isNullOrBlank()) put("upload_id", uploadId)
            put("mode", mode)
            if (startOffset > 0) put("start_offset", startOffset)
            put("recording_started_at", AnalyzeRecordingStart.fieldValue(recordingStartedAt))
        }
        val req = Request.Builder()
            .url("$apiUrl/analyze/url")
            .post(body.toString().toRequestBody(JSON))
            .build()

        // Tries at most twice, sleeping 30 s only after the first failure. A worst case is
        // therefore two request timeouts plus 30 s before null is returned.
        for (attempt in 0..1) {
            try {
                val resp = client.newCall(req).execute()
                if (resp.isSuccessful) {
                    // A 2xx body without a job_id makes getString throw. The catch below counts
                    // that as a failed try.
                    val jobId = JSONObject(resp.body?.string() ?: "").getString("job_id")
                    resp.close()
                    return jobId
                }
                resp.close()
            } catch (_: Exception) {}
            if (attempt == 0) delay(30000)
        }
        return null
    }

    private suspend fun pollReport(jobId: String): PollResult {
        // Each poll is a GET on the job's report path. A non-2xx reply or any exception just waits
        // pollIntervalMs and polls again until the deadline passes.
        val deadline = System.currentTimeMillis() + maxWaitMs
        while (System.currentTimeMillis() < deadline) {
            try {
                val req = Request.Builder()
                    .url("$apiUrl/recordings/$jobId/report")
                    .build()
                val resp = client.newCall(req).execute()
                if (resp.isSuccessful) {
                    val json = JSONObject(resp.body?.string() ?: "{}")
                    // A missing status counts as "ok", so a body holding only a report finishes
                    // polling. Any other status, such as a pending value, keeps the loop running.
                    val status = json.optString("status", "ok")
                    resp.close()
                    if (status == "failed") {
                        return PollResult.Failed(json.optString("error", "分析失败"))
                    }
                    if (status == "ok") {
                        // If status is "ok" but report is absent, getString throws. The catch
                        // turns that into another poll rather than a result.
                        return PollResult.Ok(json.getString("report"))
                    }
                } else {
                    resp.close()
                }
            } catch (_: Exception) {}
            delay(pollIntervalMs)
        }
        return PollResult.Timeout
    }

    /**
     * Each figure comes from the first match of its labelled pattern, and a missing or unparseable
     * figure becomes 0. For example, a duration line reading 7.5 minutes followed by "(450 秒)"
     * gives durationMinutes 7.5 and durationSeconds 450.
     */
    private fun parseReport(text: String, jobId: String): AnalysisResult {
        val epMatch = Regex("""磨牙发作段次数:\s*(\d+)\s*次""").find(text)
        val microMatch = Regex("""咬合微动总次数:\s*(\d+)\s*次""").find(text)
        val durMatch = Regex("""录音时长:\s*([\d.]+)\s*分钟""").find(text)
        // This pattern matches the first parenthesised seconds value anywhere in the text, not
        // only on the duration line.
        val secMatch = Regex("""\((\d+)\s*秒\)""").find(text)

        val episodes = epMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val micros = microMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val durMin = durMatch?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0
        val durSec = secMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0

        val details = parseDetailsFromReport(text)

        return AnalysisResult(
            success = true, jobId = jobId, durationMinutes = durMin, durationSeconds = durSec,
            episodes = episodes, micros = micros, details = details, reportText = text,
        )
    }

    /**
     * Rows are collected from the first line holding the section marker to the end of the text.
     * The section is never switched off, so any later line that fits the row shape is also
     * collected.
     */
    private fun parseDetailsFromReport(text: String): List<EpisodeDetail> {
        val details = mutableListOf<EpisodeDetail>()
        var inSection = false
        for (line in text.split("\n")) {
            if (line.contains("各发作段详情")) { inSection = true; continue }
            // Separator lines with "---" are skipped anywhere, including before the section
            // starts.
            if (!inSection || line.contains("---")) continue
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("段号")) continue
            val parts = trimmed.split(Regex("\\s+"))
            // Columns are split on whitespace. Column 2 is never read, so a row like "1 12.5s -
            // 18.0s 4" becomes EpisodeDetail(1, 12.5, 18.0, 4).
            if (parts.size >= 5) {
                try {
                    // A row whose numbers fail to parse is dropped silently, and the rows around
                    // it are kept.
                    details.add(EpisodeDetail(
                        parts[0].toInt(),
                        parts[1].removeSuffix("s").toDouble(),
                        parts[3].removeSuffix("s").toDouble(),
                        parts[4].toInt(),
                    ))
                } catch (_: Exception) {}
            }
        }
        return details
    }

    /**
     * These are pollReport's three outcomes: a report text, a server-reported failure with its
     * message, and a deadline passed with no final status.
     */
    private sealed class PollResult {
        data class Ok(val report: String) : PollResult()
        data class Failed(val error: String) : PollResult()
        object Timeout : PollResult()
    }

    /**
     * This returns the same instance as client, so callers share its interceptors and timeouts.
     */
    val httpClient get() = client

    /** 清除云端录音及 COS 音频片段的结果 */
    data class ClearResult(
        val deletedObjects: Int,
        val deletedRecords: Int,
        val cosError: String? = null,
        val mysqlError: String? = null,
    ) {
        /**
         * A plain count message is used only when both error fields are null. Otherwise the count
         * message lists each present error with its prefix.
         */
        val message: String
            get() {
                val parts = listOfNotNull(
                    cosError?.let { "COS: $it" },
                    mysqlError?.let { "MySQL: $it" },
                )
                return if (parts.isEmpty()) {
                    "已清除 $deletedRecords 条云端录音（COS 对象 $deletedObjects 个）"
                } else {
                    "已清除 $deletedRecords 条云端录音，但部分失败：${parts.joinToString("；")}"
                }
            }
    }

    /**
     * The body is read before close. resp.code stays readable after close, so the failure message
     * can include both the status code and the server text.
     */
    suspend fun clearCloudRecordings(): Result<ClearResult> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$apiUrl/recordings")
                .delete()
                .build()
            val resp = client.newCall(req).execute()
            val text = resp.body?.string().orEmpty()
            resp.close()
            if (!resp.isSuccessful) {
                return@withContext Result.failure(
                    Exception("清除失败(${resp.code}): $text"),
                )
            }
            val json = JSONObject(text)
            Result.success(
                ClearResult(
                    deletedObjects = json.optInt("deleted_objects", 0),
                    deletedRecords = json.optInt("deleted_records", 0),
                    cosError = json.optString("cos_error").ifBlank { null },
                    mysqlError = json.optString("mysql_error").ifBlank { null },
                ),
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 拉取云端片段元数据（含 COS url），key 为 request_id */
    suspend fun fetchClips(): Map<String, List<ClipItem>> = withContext(Dispatchers.IO) {
        val out = mutableMapOf<String, List<ClipItem>>()
        try {
            val req = Request.Builder().url("$apiUrl/recordings").get().build()
            val resp = client.newCall(req).execute()
            val text = resp.body?.string().orEmpty()
            resp.close()
            // Network and HTTP errors throw, so the caller keeps the clips it already has. Malformed
            // JSON never throws here: the map gathered so far is returned, which is empty if the
            // failure comes before any recording is read.
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val root = JSONObject(text)
            val arr = root.optJSONArray("recordings") ?: return@withContext out
            for (i in 0 until arr.length()) {
                val rec = arr.optJSONObject(i) ?: continue
                val requestId = rec.optString("request_id")
                // Recordings without a request_id are skipped, because the map is keyed by it. A
                // repeated request_id replaces the earlier entry.
                if (requestId.isBlank()) continue
                val clipsArr = rec.optJSONArray("clips") ?: continue
                val clips = mutableListOf<ClipItem>()
                for (j in 0 until clipsArr.length()) {
                    val c = clipsArr.optJSONObject(j) ?: continue
                    val url = c.optString("url")
                    if (url.isBlank()) continue
                    clips.add(
                        ClipItem(
                            rank = c.optInt("rank", 0),
                            filename = c.optString("filename"),
                            microCount = c.optInt("micro_count", 0),
                            startSeconds = c.optDouble("start_seconds", 0.0),
                            endSeconds = c.optDouble("end_seconds", 0.0),
                            url = c.optString("url"),
                        ),
                    )
                }
                // Recordings whose clips all lack a url are left out of the map instead of mapping
                // to an empty list.
                if (clips.isNotEmpty()) out[requestId] = clips
            }
        } catch (_: JSONException) {}
        out
    }

    /**
     * start and end are seconds from the server's start_seconds and end_seconds. Missing numeric
     * fields arrive as 0 here.
     */
    data class ClipItem(
        val rank: Int,
        val filename: String,
        val microCount: Int,
        val startSeconds: Double,
        val endSeconds: Double,
        val url: String,
    )

    /**
     * clipIndex and label identify one clip and the listener's verdict. The timing fields default
     * to 0 when unknown.
     */
    data class FeedbackItem(
        val requestId: String,
        val clipIndex: Int,
        val label: String,
        val startSeconds: Double = 0.0,
        val endSeconds: Double = 0.0,
        val microCount: Int = 0,
    )

    data class TrendDay(
        val date: String,
        val recordingCount: Int,
        val episodeCount: Int,
        val totalMicros: Int,
    )

    data class TrendResult(
        val days: Int,
        val data: List<TrendDay>,
        val summary: TrendSummary,
    )

    /**
     * These are the per-night averages that go with the totals above.
     */
    data class TrendSummary(
        val totalRecordings: Int,
        val totalEpisodes: Int,
        val totalMicros: Int,
        val nightsWithData: Int,
        val avgEpisodesPerNight: Double,
        val avgMicrosPerNight: Double,
    )

    /** 提交听感标注，each item 对应片段的效果记录 */
    suspend fun submitFeedback(items: List<FeedbackItem>): Int = withContext(Dispatchers.IO) {
        /**
         * The Int comes straight from sendFeedback. This wrapper only moves the call onto the IO
         * dispatcher.
         */
        sendFeedback(items)
    }

    /** 更新用户资料（头像、昵称、性别、地区） */
    suspend fun updateProfile(
        nickname: String? = null,
        avatarUrl: String? = null,
        gender: String? = null,
        region: String? = null,
    ) {
        withContext(Dispatchers.IO) {
            // Every argument defaults to null and is passed on unchanged, so a caller can send
            // just the fields it wants to change.
            sendProfileUpdate(nickname, avatarUrl, gender, region)
        }
    }

    /**
     * The confirm text is passed through as given, and the default is the fixed Chinese
     * confirmation word.
     */
    suspend fun deleteAccount(confirm: String = "注销") {
        withContext(Dispatchers.IO) {
            sendAccountDeletion(confirm)
        }
    }
}
