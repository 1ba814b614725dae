/*
 * Keeps the list of analysis results as one JSON array string in SharedPreferences and replaces it
 * whole on every save. load turns it back into BruxismClient objects and skips entries whose
 * savedAt is more than seven days old. cleanOlderThan works on the raw JSON objects and writes
 * back only when something is dropped, and clear deletes the key.
 */
package com.garmevik.bruxism

import android.content.Context
import com.garmevik.bruxism.api.BruxismClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地分析结果存储。
 *
 * 读取时跳过 savedAt 超过 7 天的记录；[cleanOlderThan] 可按截止时间清理。
 */
object ResultStore {
    private const val PREFS_NAME = "bruxism_results"
    private const val KEY_HISTORY = "history_json"
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000  // 7 天

    /**
     * Each call overwrites the whole stored history, so callers must pass the full list, not only
     * new results.
     */
    fun save(context: Context, history: List<BruxismClient.AnalysisResult>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val arr = JSONArray()
        for (r in history) {
            val obj = JSONObject().apply {
                put("success", r.success)
                put("jobId", r.jobId)
                put("durationMinutes", r.durationMinutes)
                put("durationSeconds", r.durationSeconds)
                put("episodes", r.episodes)
                put("micros", r.micros)
                // details 明细数组
                val detailsArr = JSONArray()
                for (d in r.details) {
                    detailsArr.put(JSONObject().apply {
                        put("index", d.index)
                        put("start", d.start)
                        put("end", d.end)
                        put("micros", d.micros)
                    })
                }
                put("details", detailsArr)
                put("reportText", r.reportText)
                put("error", r.error ?: "")
                // A savedAt of 0 or below is replaced with the current time, so the entry passes
                // the age filter in load.
                put("savedAt", if (r.savedAt > 0) r.savedAt else System.currentTimeMillis())
                put("recordingStartedAt", r.recordingStartedAt)
            }
            arr.put(obj)
        }
        prefs.edit().putString(KEY_HISTORY, arr.toString()).apply()
    }

    /**
     * 从本地存储读取历史结果，跳过超过 7 天的记录。
     * 解析出错时返回已解析的部分。
     */
    fun load(context: Context): List<BruxismClient.AnalysisResult> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val str = prefs.getString(KEY_HISTORY, null) ?: return emptyList()
        val list = mutableListOf<BruxismClient.AnalysisResult>()
        val now = System.currentTimeMillis()

        try {
            val arr = JSONArray(str)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val savedAt = obj.optLong("savedAt", 0L)
                // 跳过超过 7 天的记录
                if (now - savedAt > MAX_AGE_MS) continue

                val details = mutableListOf<BruxismClient.EpisodeDetail>()
                // A missing details array becomes an empty list, but the fields below use get*, so
                // a missing required field throws.
                val detailsArr = obj.optJSONArray("details") ?: JSONArray()
                for (j in 0 until detailsArr.length()) {
                    val d = detailsArr.getJSONObject(j)
                    details.add(BruxismClient.EpisodeDetail(
                        index = d.getInt("index"),
                        start = d.getDouble("start"),
                        end = d.getDouble("end"),
                        micros = d.getInt("micros")
                    ))
                }
                list.add(BruxismClient.AnalysisResult(
                    success = obj.getBoolean("success"),
                    jobId = obj.getString("jobId"),
                    durationMinutes = obj.getDouble("durationMinutes"),
                    durationSeconds = obj.getInt("durationSeconds"),
                    episodes = obj.getInt("episodes"),
                    micros = obj.getInt("micros"),
                    details = details,
                    reportText = obj.getString("reportText"),
                    error = obj.optString("error").ifEmpty { null },
                    savedAt = savedAt,
                    recordingStartedAt = obj.optLong("recordingStartedAt", 0L)
                ))
            }
        } catch (_: Exception) {
            // ignore parse error
        }
        // On a parse error the entries read before the failing one are returned and the rest are
        // dropped for this call only; storage is unchanged.
        return list
    }

    /** 清理 savedAt 早于 [cutoffMs] 的条目。 */
    fun cleanOlderThan(context: Context, cutoffMs: Long) {
        val all = loadAll(context)
        // An entry exactly at cutoffMs is kept, and a missing savedAt counts as 0. No 7-day rule
        // applies here; the caller picks the cutoff.
        val kept = all.filter { it.optLong("savedAt", 0L) >= cutoffMs }
        // Writes back only when at least one entry was removed.
        if (kept.size < all.size) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val arr = JSONArray().apply { kept.forEach { put(it) } }
            prefs.edit().putString(KEY_HISTORY, arr.toString()).apply()
        }
    }

    /**
     * Returns raw JSON objects, so filtering keeps every stored field exactly as saved.
     */
    private fun loadAll(context: Context): List<JSONObject> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val str = prefs.getString(KEY_HISTORY, null) ?: return emptyList()
        // Unlike load there is no try, so malformed stored JSON throws a JSONException to the
        // caller of cleanOlderThan.
        val arr = JSONArray(str)
        val list = mutableListOf<JSONObject>()
        for (i in 0 until arr.length()) {
            list.add(arr.getJSONObject(i))
        }
        return list
    }

    /**
     * Removes only the history key from this preferences file.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_HISTORY).apply()
    }
}
