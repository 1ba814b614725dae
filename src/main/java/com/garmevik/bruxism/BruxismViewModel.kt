/*
 * Holds the app's single UI state as a StateFlow and runs the flows that change it: upload and
 * cloud analysis of a recording, clip polling, false-positive labels, bedtime notes, trend
 * aggregation, warmup, cleanup and account actions. Local SharedPreferences and ResultStore are
 * read in init before any network work, so labels, notes and trends work offline. Label data moves
 * from clipFeedback into per-recording marks, and then into exclusion counts. Note data moves from
 * NightNotesStore through a stored NightNotesSync state into serialized upload and delete jobs.
 */
package com.garmevik.bruxism

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garmevik.bruxism.api.AuthManager
import com.garmevik.bruxism.api.BruxismClient
import com.garmevik.bruxism.api.CloudStorage
import com.garmevik.bruxism.api.NightNotesClient
import com.garmevik.bruxism.api.SessionExpiry
import java.io.File
import java.time.LocalDate
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class BruxismViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The Application is kept as the context, so this long-lived ViewModel holds no Activity. Most
     * SharedPreferences, ResultStore and client calls here use it.
     */
    private val context: Context = application
    val client = BruxismClient(context)
    /**
     * Internal, so code in the same module can write it. Every write in this class replaces the
     * whole value with a copy and never mutates it.
     */
    internal val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    /**
     * Created only when a notes upload or delete first runs, not during construction.
     */
    private val nightNotesClient: NightNotesClient by lazy { NightNotesClient(context) }

    var butterflyWelcomePlayed = false

    // 本次会话最近一次分析完成的 jobId
    var sessionAnalyzedJobId = ""

    // ─── App 设置 SharedPreferences ───
    // 存内容：本地录音保留天数、趋势天数等轻量用户偏好。
    private val PREFS_APP = "garmevik_app"
    private val KEY_RETENTION_DAYS = "retention_days"
    private val KEY_TREND_DAYS = "trend_days"

    // 上一次误报扣减诊断日志的内容，用于去重，避免刷屏 Logcat。
    private var lastExclusionLogKey = ""

    /**
     * Order matters here. History is restored first because trimClipFeedback, recordingStartedAtOf
     * and the sibling lookups read it. Retention and trend days are set before
     * cleanupOldRecordings and loadTrend, so their default arguments pick up the stored values.
     */
    init {
        // 冷启动时恢复最近一次分析结果
        val saved = ResultStore.load(context)
        // An empty store leaves the default AppState untouched. lastResult is the first entry
        // because new results are prepended to history.
        if (saved.isNotEmpty()) {
            _state.value = _state.value.copy(
                history = saved,
                lastResult = saved.firstOrNull()
            )
        }

        // 检测进程被杀时正在录音的文件，供用户找回续传
        RecordingService.getInterruptedRecording(context)?.let { f ->
            _state.value = _state.value.copy(interruptedRecording = f)
        }

        // ── 启动时读取用户设置「本地录音保留天数」──
        // 默认 7 天；值限制在 1/3/7，脏值钉到合法值。
        val loadedDays = try {
            context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)
                .getInt(KEY_RETENTION_DAYS, 7)
        } catch (_: Throwable) { 7 }
        // Only 1, 3 or 7 are accepted. For example, a stored 5 and a read failure both end at 7.
        val safeDays = if (loadedDays in listOf(1, 3, 7)) loadedDays else 7
        // Skips the copy when the default already matches.
        if (safeDays != _state.value.retentionDays) {
            _state.value = _state.value.copy(retentionDays = safeDays)
        }

        // ── 启动时读取用户设置「节律趋势天数」──
        // 默认展示最近 5 晚；脏值钉到合法值。
        val loadedTrendDays = try {
            context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)
                .getInt(KEY_TREND_DAYS, 5)
        } catch (_: Throwable) { 5 }
        // The same normalization runs in setTrendDays and computeLocalTrend, so all three agree on
        // the allowed range.
        val safeTrendDays = TrendNights.normalizedDays(loadedTrendDays)
        if (safeTrendDays != _state.value.trendDays) {
            _state.value = _state.value.copy(trendDays = safeTrendDays)
        }

        // ── 启动时清理一次过期本地录音 ──
        cleanupOldRecordings()

        // ── 加载节律趋势（本地聚合）──
        loadTrend()
        // ── 从本地 SharedPreferences 恢复标注（网络同步前离线可用）──
        loadClipFeedback()
        // ── 加载睡前自备笔记（本地结构化存储）──
        loadNightNotes()
        // ── 根据「备注上传」开关做启动补传/重试/继续删除 ──
        syncNightNotesOnStartup()
        // ── 加载睡前提醒设置 ──
        _state.value = _state.value.copy(remind = SleepReminder.load(context))
        // ── 会话过期通知 → 状态提示 ──
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime. Each notice sets both flags, so any notice other
            // than EXPIRED or NEED_LOGIN clears the banner flags.
            SessionExpiry.notice.collect { notice ->
                _state.value = _state.value.copy(
                    sessionExpired = notice == SessionExpiry.Notice.EXPIRED,
                    sessionNeedLogin = notice == SessionExpiry.Notice.NEED_LOGIN
                )
            }
        }
    }

    /**
     * Clears both flags locally and then calls SessionExpiry.dismiss(). A later notice reaching
     * the collector in init can set them again.
     */
    fun dismissSessionNotice() {
        _state.value = _state.value.copy(sessionExpired = false, sessionNeedLogin = false)
        SessionExpiry.dismiss()
    }

    // ── 避雷标注持久化 ──────────────────────────────────
    //
    // jobId→{rank→label} 与按录音开始时刻记录的标注(marks)都序列化进本地
    // SharedPreferences，重启后恢复；后台再尽力同步服务端。

    private companion object {
        /**
         * File and key shared by loadClipFeedback, persistClipFeedback and persistClipMarks. The
         * label map itself uses the literal key "map".
         */
        const val FEEDBACK_PREFS = "garmevik_feedback"
        const val KEY_CLIP_MARKS = "marks"
    }

    /**
     * Restores two independent blobs: "map" (jobId to rank to label) and "marks" (recording start
     * to a list of Mark). Bad entries are skipped one by one. A JSON parse error lands in the
     * catch, and an error in "map" also skips loading "marks". A sync is then started, so labels
     * kept only locally reach the server.
     */
    private fun loadClipFeedback() {
        try {
            val sp = context.getSharedPreferences(FEEDBACK_PREFS, Context.MODE_PRIVATE)

            // 标注结果(map)：JSON 对象 jobId → {rank → label}
            sp.getString("map", null)?.takeIf { it.isNotBlank() }?.let { raw ->
                val root = JSONObject(raw)
                val result = LinkedHashMap<String, Map<Int, String>>()
                for (jobKey in root.keys()) {
                    // Values that are not objects are skipped, and rank keys that are not integers
                    // are dropped.
                    val ranks = root.optJSONObject(jobKey) ?: continue
                    val rankMap = LinkedHashMap<Int, String>()
                    for (rankKey in ranks.keys()) {
                        val rank = rankKey.toIntOrNull() ?: continue
                        rankMap[rank] = ranks.optString(rankKey)
                    }
                    // Jobs whose label map ends up empty are not restored, so a job cleared to no
                    // labels disappears on restart.
                    if (rankMap.isNotEmpty()) result[jobKey] = rankMap
                }
                _state.value = _state.value.copy(clipFeedback = result)
            }

            // 录制时刻标注(marks)：录音开始时刻 → 标注列表
            sp.getString(KEY_CLIP_MARKS, null)?.takeIf { it.isNotBlank() }?.let { raw ->
                val root = JSONObject(raw)
                val marks = linkedMapOf<String, List<Mark>>()
                for (startKey in root.keys()) {
                    // key 须为长整数（录音开始时刻），否则跳过
                    if (startKey.toLongOrNull() == null) continue
                    val arr = root.optJSONArray(startKey) ?: continue
                    val list = mutableListOf<Mark>()
                    for (i in 0 until arr.length()) {
                        val obj = arr.optJSONObject(i) ?: continue
                        val label = obj.optString("label")
                        // A mark without a label is dropped. A missing start or micros value
                        // defaults to 0.0 or 0.
                        if (label.isEmpty()) continue
                        list.add(Mark(
                            startSeconds = obj.optDouble("start", 0.0),
                            micros = obj.optInt("micros", 0),
                            label = label
                        ))
                    }
                    if (list.isNotEmpty()) marks[startKey] = list
                }
                _state.value = _state.value.copy(clipMarks = marks)
                Log.i("GARMEVIK_Feedback",
                    "本地标注(marks)已恢复：录音 ${marks.size} 条 / 标注 ${ClipFeedbackResolution.totalMarks(marks)} 个"
                )
            }
        } catch (e: Exception) {
            Log.w("GARMEVIK_Feedback", "标注缓存读取失败: ${e.message}")
        }
        // Runs even when reading failed. With an empty map, syncClipFeedback finds no items and
        // returns early.
        syncClipFeedback()
    }

    /**
     * Writes synchronously with commit(), so the data is on disk before setClipFeedback continues.
     * Only the disk copy is trimmed; the in-memory map keeps every entry until the next restart.
     */
    private fun persistClipFeedback(map: Map<String, Map<Int, String>>) {
        // 封顶防膨胀：最多保留 200 条 jobId
        val trimmed = trimClipFeedback(map)
        try {
            val root = JSONObject()
            for ((jobId, ranks) in trimmed) {
                val rankObj = JSONObject()
                // Ranks become string keys because JSON object keys are strings. loadClipFeedback
                // parses them back with toIntOrNull.
                for ((rank, label) in ranks) rankObj.put(rank.toString(), label)
                root.put(jobId, rankObj)
            }
            val ok = context.getSharedPreferences(FEEDBACK_PREFS, Context.MODE_PRIVATE)
                .edit().putString("map", root.toString())
                .commit()
            if (!ok) Log.w("GARMEVIK_Feedback", "标注缓存落盘失败(commit=false)，jobId 条目数=${trimmed.size}")
        } catch (e: Exception) {
            Log.w("GARMEVIK_Feedback", "标注缓存保存失败: ${e.message}（jobId 条目数=${trimmed.size}）")
        }
    }

    /** 标注缓存封顶：最多留 200 条 jobId，超出按最近分析时刻从旧到新淘汰。
        只动本地 SharedPreferences。 */
    private fun trimClipFeedback(map: Map<String, Map<Int, String>>): Map<String, Map<Int, String>> {
        if (map.size <= 200) return map

        // 每个 jobId 的最近分析时刻取 history 中的 savedAt；不在 history 中的记 0，最先淘汰。
        val recency = LinkedHashMap<String, Long>()
        // Analysis cuts history to 5 entries, so most jobIds find no savedAt here and fall back to
        // 0.
        for (r in _state.value.history) recency[r.jobId] = r.savedAt
        // Sorts by recency ascending, with ties broken by the jobId string, so eviction is
        // deterministic. Example: 203 entries with none in history means the 3 lexicographically
        // smallest jobIds are dropped.
        val evictionOrder = compareBy<String>({ recency[it] ?: 0L }, { it })
        val losers = map.keys.sortedWith(evictionOrder)
            .take(map.size - 200)
            .toHashSet()
        Log.i("GARMEVIK_Feedback",
            "标注缓存超过 200 条，按规则淘汰 ${losers.size} 条旧 jobId 条目")
        return map.filterKeys { it !in losers }
    }

    // 记录误报/漏报，合并进本地 Map 并立即落盘；后台再尽力同步服务端
    fun setClipFeedback(jobId: String, rank: Int, label: String) {
        val current = _state.value.clipFeedback
        val jobMap = current[jobId] ?: emptyMap()
        // A blank label removes that rank. The job key itself stays, even with an empty map, until
        // a restart drops it in loadClipFeedback.
        val updatedJob = if (label.isBlank()) jobMap - rank else jobMap + (rank to label)
        val updated = current + (jobId to updatedJob)
        _state.value = _state.value.copy(clipFeedback = updated)
        // Order: state first for immediate UI, then disk, then the mark (which needs clipsByJob
        // for the clip's start second), then the network sync.
        persistClipFeedback(updated)
        updateClipMark(jobId, rank, label)
        syncClipFeedback()
    }

    // ── 录制时刻标注（本地真源）──────────────────

    private fun persistClipMarks(all: Map<String, List<Mark>>) {
        // ClipFeedbackResolution.trim caps the map before writing. As in persistClipFeedback,
        // commit() is used and a failure is only logged.
        val trimmed = ClipFeedbackResolution.trim(all)
        try {
            val root = JSONObject()
            for ((startKey, list) in trimmed) {
                val arr = JSONArray()
                for (m in list) {
                    arr.put(JSONObject()
                        .put("start", m.startSeconds)
                        .put("micros", m.micros)
                        .put("label", m.label))
                }
                root.put(startKey, arr)
            }
            val ok = context.getSharedPreferences(FEEDBACK_PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_CLIP_MARKS, root.toString())
                .commit()
            if (!ok) Log.w("GARMEVIK_Feedback", "本地标注(marks)落盘失败(commit=false)，录音条目数=${trimmed.size}")
        } catch (e: Exception) {
            Log.w("GARMEVIK_Feedback", "本地标注(marks)保存失败: ${e.message}（录音条目数=${trimmed.size}）")
        }
    }

    /** 当前 jobId 所属录音的「录音开始时刻」，0 表示未知。
        优先取 history，兜底 lastResult。 */
    private fun recordingStartedAtOf(jobId: String): Long {
        // Takes the first positive start from history. A history entry with 0 falls through to
        // lastResult, which is used only when its jobId matches.
        if (jobId.isBlank()) return 0L
        _state.value.history.firstOrNull { it.jobId == jobId }
            ?.recordingStartedAt?.takeIf { it > 0L }?.let { return it }
        return _state.value.lastResult?.takeIf { it.jobId == jobId }
            ?.recordingStartedAt ?: 0L
    }

    /** 把当前一次标注写进本地标注（marks）。取不到录音开始时刻或对应样本时跳过写入。
        误报按样本起始秒 upsert，其他标注按起始秒移除。 */
    private fun updateClipMark(jobId: String, rank: Int, label: String) {
        val startedAt = recordingStartedAtOf(jobId)
        // Without a start time there is no key to file the mark under, so the label lives only in
        // clipFeedback.
        if (startedAt <= 0L) {
            Log.w("GARMEVIK_Feedback", "本地标注未写入：该 jobId 取不到录音开始时刻（安全退化）")
            return
        }
        // The mark needs the clip's start second and micro count, so labels on jobs whose clips
        // have not loaded yet are not written as marks.
        val clip = _state.value.clipsByJob[jobId]?.firstOrNull { it.rank == rank } ?: run {
            Log.w("GARMEVIK_Feedback", "本地标注未写入：该 rank 没有对应样本（安全退化）")
            return
        }
        // keyFor chooses the key from the existing mark keys and the start time. marksFor uses the
        // same lookup, so writes and reads land on the same entry.
        val key = ClipFeedbackResolution.keyFor(_state.value.clipMarks.keys, startedAt)
        val prev = _state.value.clipMarks[key] ?: emptyList()
        // Only the false-positive label is kept as a mark. Any other label, including a blank one,
        // removes the mark at that start second.
        val next = if (label == ClipFeedbackResolution.LABEL_FALSE_POSITIVE) {
            ClipFeedbackResolution.upsert(prev,
                Mark(clip.startSeconds, clip.microCount, label))
        } else {
            ClipFeedbackResolution.removeAt(prev, clip.startSeconds)
        }
        // An emptied list removes the whole recording key, so the stored JSON holds no empty
        // arrays.
        val updated = if (next.isEmpty()) _state.value.clipMarks - key
            else _state.value.clipMarks + (key to next)
        _state.value = _state.value.copy(clipMarks = updated)
        persistClipMarks(updated)
        Log.i("GARMEVIK_Feedback",
            "本地标注已更新：录音 ${updated.size} 条 / 标注 ${ClipFeedbackResolution.totalMarks(updated)} 个")
    }

    /** 同一录音（按录音开始时刻）的本地标注；录音开始时刻无效 → 空。 */
    private fun marksFor(recordingStartedAtMs: Long): List<Mark> {
        if (recordingStartedAtMs <= 0L) return emptyList()
        val key = ClipFeedbackResolution.keyFor(_state.value.clipMarks.keys, recordingStartedAtMs)
        return _state.value.clipMarks[key] ?: emptyList()
    }

    /** 收集同一录音其他 jobId 的标注及其样本。 */
    private fun siblingFeedbackFor(
        currentJobId: String,
        recordingStartedAtMs: Long
    ): List<SiblingFeedback> {
        if (recordingStartedAtMs <= 0L) return emptyList()
        // Candidates are history plus lastResult. lastResult can also be in history, so the seen
        // set keeps each jobId once.
        val candidates = ArrayList<BruxismClient.AnalysisResult>().apply {
            addAll(_state.value.history)
            _state.value.lastResult?.let { add(it) }
        }
        val seen = HashSet<String>()
        val out = ArrayList<SiblingFeedback>()
        for (r in candidates) {
            val id = r.jobId
            // Skips blank ids, the current job and duplicates; seen.add returns false for an id
            // already taken.
            if (id.isBlank() || id == currentJobId || !seen.add(id)) continue
            if (!ClipFeedbackResolution.isSameRecording(r.recordingStartedAt, recordingStartedAtMs)) {
                continue
            }
            val feedback = _state.value.clipFeedback[id] ?: continue
            if (feedback.isEmpty()) continue
            out.add(
                SiblingFeedback(
                    feedback,
                    toResolutionClips(_state.value.clipsByJob[id])
                )
            )
        }
        return out
    }

    /**
     * Adapts client clip items to the resolution type; null becomes an empty list.
     */
    private fun toResolutionClips(clips: List<BruxismClient.ClipItem>?): List<Clip> =
        (clips ?: emptyList()).map {
            Clip(rank = it.rank, startSeconds = it.startSeconds, micros = it.microCount)
        }

    /** 避雷排除结果：排除的样本段 + 各层命中计数（用于诊断日志）。 */
    private data class ExclusionResolution(
        val excluded: List<Clip>,
        val tierCurrent: Int,
        val tierSibling: Int,
        val tierMarks: Int,
        val siblingCount: Int,
        val siblingWithoutClips: Int,
        val missed: Int
    )

    /**
     * Resolves twice with the same feedback and siblings, once without marks and once with them.
     * This lets each excluded clip be credited to the tier that produced it.
     */
    private fun resolveExclusions(
        jobId: String,
        recordingStartedAtMs: Long,
        clips: List<BruxismClient.ClipItem>
    ): ExclusionResolution {
        val current = toResolutionClips(clips)
        val currentFeedback = _state.value.clipFeedback[jobId] ?: emptyMap()
        val siblings = siblingFeedbackFor(jobId, recordingStartedAtMs)
        val marks = marksFor(recordingStartedAtMs)
        val currentOnly = ClipFeedbackResolution.resolveLayered(
            currentJobFeedback = currentFeedback,
            siblings = siblings,
            marks = emptyList(),
            clips = current
        )
        val final = ClipFeedbackResolution.resolveLayered(
            currentJobFeedback = currentFeedback,
            siblings = siblings,
            marks = marks,
            clips = current
        )
        var tierCurrent = 0
        var tierSibling = 0
        var tierMarks = 0
        var missed = 0
        /**
         * Tier attribution is checked in order: no final value means missed; a label on the
         * current job means current; resolved without marks means sibling; otherwise only the
         * marks produced it. For example, rank 2 unlabeled here but labeled on a sibling job
         * counts as tierSibling.
         */
        for (clip in current) {
            val value = final[clip.rank]
            when {
                value == null -> missed++
                currentFeedback.containsKey(clip.rank) -> tierCurrent++
                currentOnly[clip.rank] != null -> tierSibling++
                else -> tierMarks++
            }
        }
        /**
         * selectSegments turns the resolved map into the excluded clip segments. The tier counters
         * above feed only the log.
         */
        val excluded = ClipFeedbackResolution.selectSegments(final, current)
        return ExclusionResolution(
            excluded = excluded,
            tierCurrent = tierCurrent,
            tierSibling = tierSibling,
            tierMarks = tierMarks,
            siblingCount = siblings.size,
            siblingWithoutClips = siblings.count { it.clipsByRank.isEmpty() },
            missed = missed
        )
    }

    /** 算本次分析的避雷排除。样本未就绪时回落到本地录制时刻标注。
        返回（排除段数, 排除微动总数） */
    fun exclusionFor(
        jobId: String,
        recordingStartedAtMs: Long,
        clips: List<BruxismClient.ClipItem>?
    ): Pair<Int, Int> {
        // With no clips loaded, the result comes straight from the local marks, and
        // countFalsePositives supplies the same (segments, micros) pair.
        if (clips == null || clips.isEmpty()) {
            val marks = marksFor(recordingStartedAtMs)
            val fp = ClipFeedbackResolution.countFalsePositives(marks)
            logExclusion(
                jobId = jobId,
                recordingStartedAtMs = recordingStartedAtMs,
                clipCount = 0,
                hit = if (marks.isEmpty()) "未命中（样本未就绪，marks 也没有）"
                    else "marks 命中 ${ClipFeedbackResolution.falsePositiveMarks(marks).size} 段（样本未就绪→本地兜底）",
                result = fp
            )
            return fp
        }

        val resolution = resolveExclusions(jobId, recordingStartedAtMs, clips)
        // First is the number of excluded segments, second the sum of their micro counts. For
        // example, two excluded clips with 3 and 5 micros give (2, 8).
        val result = resolution.excluded.size to resolution.excluded.sumOf { it.micros }
        logExclusion(jobId, recordingStartedAtMs, clips.size, hitLabel(resolution), result)
        return result
    }

    /**
     * Uses the same split as exclusionFor but returns the start seconds of the excluded segments.
     * With no clips, the starts come from false-positive marks only. Nothing is logged.
     */
    fun excludedStartSeconds(
        jobId: String,
        recordingStartedAtMs: Long,
        clips: List<BruxismClient.ClipItem>?
    ): Set<Double> = if (clips == null || clips.isEmpty()) {
        ClipFeedbackResolution.falsePositiveMarks(marksFor(recordingStartedAtMs))
            .map { it.startSeconds }.toSet()
    } else {
        resolveExclusions(jobId, recordingStartedAtMs, clips).excluded
            .map { it.startSeconds }
            .toSet()
    }

    /**
     * Builds the log text in the fixed order current / sibling / marks. The no-hit text appears
     * only when no tier counted, and the missed count is appended in either case.
     */
    private fun hitLabel(resolution: ExclusionResolution): String {
        val parts = mutableListOf<String>()
        if (resolution.tierCurrent > 0) parts.add("当前 jobId 命中 ${resolution.tierCurrent} 段")
        if (resolution.tierSibling > 0) {
            val suffix = if (resolution.siblingWithoutClips > 0) {
                "，其中 ${resolution.siblingWithoutClips} 个缺样本→按 rank 退化匹配"
            } else ""
            parts.add("同录音其它 jobId 命中 ${resolution.tierSibling} 段（候选 ${resolution.siblingCount} 个$suffix）")
        }
        if (resolution.tierMarks > 0) parts.add("marks 命中 ${resolution.tierMarks} 段")
        if (parts.isEmpty()) parts.add("未命中")
        if (resolution.missed > 0) parts.add("另有 ${resolution.missed} 段无标注")
        return parts.joinToString(" / ")
    }

    // 诊断日志：内容变化时才打印
    private fun logExclusion(
        jobId: String,
        recordingStartedAtMs: Long,
        clipCount: Int,
        hit: String,
        result: Pair<Int, Int>
    ) {
        // The key covers every argument, so repeated calls with identical inputs log once, while
        // any change in inputs or counts logs again.
        val logKey = jobId + "|" + recordingStartedAtMs + "|" + clipCount + "|" + hit +
            "|" + result.first + "|" + result.second
        if (logKey == lastExclusionLogKey) return
        lastExclusionLogKey = logKey
        Log.i("GARMEVIK_Feedback",
            "误报扣减：$hit（样本 ${clipCount} 段）→ 排除段数=${result.first} 微动=${result.second}")
    }

    /** 按录音指纹（录音开始时刻 + 时长）把同一录音旧 jobId 的标注迁到新 jobId；
        匹配不上的安全跳过。 */
    private fun migrateClipFeedbackInHistory() {
        // At least two results are needed to have an older one to migrate from. Each result is
        // treated as the newer side in turn.
        val results = _state.value.history
        if (results.size < 2) return
        for (newer in results) migrateClipFeedbackFor(newer, results)
    }

    private fun migrateClipFeedbackFor(
        newResult: BruxismClient.AnalysisResult,
        history: List<BruxismClient.AnalysisResult>
    ) {
        val newJobId = newResult.jobId
        if (newJobId.isBlank()) return
        // A result without a fingerprint is skipped.
        val fp = ClipFeedbackMigration.fingerprint(
            newResult.recordingStartedAt, newResult.durationSeconds) ?: return
        // Takes the first other result in history order with the same fingerprint. History is
        // newest-first, so the newest matching job becomes the source.
        val oldNight = history.firstOrNull { older ->
            older.jobId != newJobId && older.jobId.isNotBlank() &&
                ClipFeedbackMigration.fingerprint(
                    older.recordingStartedAt, older.durationSeconds) == fp
        } ?: return
        val oldJobId = oldNight.jobId
        val oldFeedback = _state.value.clipFeedback[oldJobId] ?: return
        if (oldFeedback.isEmpty()) return
        // The new job's existing labels are passed in. Skips with reason TARGET_ALREADY_LABELED
        // are not logged; all other skip reasons are.
        val result = ClipFeedbackMigration.migrate(
            oldFeedback = oldFeedback,
            oldClips = toMigrationClips(_state.value.clipsByJob[oldJobId]),
            newClips = toMigrationClips(_state.value.clipsByJob[newJobId]),
            existingNewFeedback = _state.value.clipFeedback[newJobId] ?: emptyMap())
        for ((oldRank, reason) in result.skipped) {
            if (reason != ClipFeedbackMigration.SkipReason.TARGET_ALREADY_LABELED) {
                Log.w("GARMEVIK_Feedback", "标注迁移跳过(旧 rank=$oldRank)：$reason")
            }
        }
        // Nothing is written or synced unless at least one label moved. The old job's labels stay
        // in place either way.
        if (result.migratedCount <= 0) return
        val updated = _state.value.clipFeedback + (newJobId to result.feedback)
        _state.value = _state.value.copy(clipFeedback = updated)
        persistClipFeedback(updated)
        syncClipFeedback()
        Log.i("GARMEVIK_Feedback", "标注迁移完成：${result.migratedCount} 条已挂到新 jobId")
    }

    // 样本列表 → 迁移用的 (rank, 起始秒)
    private fun toMigrationClips(
        clips: List<BruxismClient.ClipItem>?
    ): List<ClipFeedbackMigration.Clip> =
        (clips ?: emptyList()).map {
            ClipFeedbackMigration.Clip(rank = it.rank, startSeconds = it.startSeconds)
        }

    // 正在进行的标注同步任务，防止并发重复提交
    private var feedbackSyncJob: Job? = null

    // 提交全部已记录标注（全量，起止秒与微动数按 rank 从样本补齐）
    fun syncClipFeedback() {
        // A call made while a submit is running returns without queuing. Every call sends the
        // whole map, so the next call covers any label added in the meantime.
        if (feedbackSyncJob?.isActive == true) return
        val map = _state.value.clipFeedback
        // Flattens jobId to rank to label into one item per label, with requestId as the jobId and
        // clipIndex as the rank.
        val items = map.entries.flatMap { (jobId, ranks) ->
            ranks.map { (rank, label) ->
                val clip = _state.value.clipsByJob[jobId]?.firstOrNull { it.rank == rank }
                BruxismClient.FeedbackItem(
                    requestId = jobId,
                    clipIndex = rank,
                    label = label,
                    // 样本未到则为 0
                    startSeconds = clip?.startSeconds ?: 0.0,
                    endSeconds = clip?.endSeconds ?: 0.0,
                    microCount = clip?.microCount ?: 0
                )
            }
        }
        if (items.isEmpty()) return
        feedbackSyncJob = viewModelScope.launch {
            try {
                val saved = client.submitFeedback(items)
                Log.i("GARMEVIK_Feedback", "标注已同步 $saved/${items.size} 条")
            } catch (e: Exception) {
                Log.w("GARMEVIK_Feedback", "标注同步失败（稍后自动重试）: ${e.message}")
                try {
                    // viewModelScope uses the main dispatcher, so this Toast is created on the
                    // main thread. A failure to show it is ignored.
                    Toast.makeText(
                        context, "标注上传失败: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                } catch (_: Exception) {}
            }
        }
    }

    // ── 睡前自备笔记 ──────────────────────────
    //
    // 本地 NightNotesStore 保存，按「备注上传」开关异步同步到服务端 NightNotesClient。

    private fun getNightNoteDimIds() = NightNoteDim.ordered.map { it.id }

    // 备注同步任务串行执行：新任务先等上一个结束，避免先后两次保存乱序覆盖。
    private var notesSyncJob: Job? = null

    /**
     * Each launch joins the previous notes job before running its block. Uploads and deletes
     * therefore run one at a time in call order, and notesSyncJob points to the latest job.
     */
    private fun launchNotesSync(block: suspend () -> Unit) {
        val previous = notesSyncJob
        notesSyncJob = viewModelScope.launch {
            previous?.join()
            block()
        }
    }

    /** 从 SharedPreferences 读取备注上传开关与挂起标记。 */
    private fun notesSyncState(): NightNotesSync.State {
        // enabled gets null when the key was never written, so enabledOrDefault decides the
        // first-run value. The row-delete set is copied with toSet, so the returned State does not
        // share the set owned by SharedPreferences.
        val sp = context.getSharedPreferences(NightNotesSync.PREFS_NAME, Context.MODE_PRIVATE)
        return NightNotesSync.State(
            enabled = NightNotesSync.enabledOrDefault(
                sp.takeIf { it.contains(NightNotesSync.KEY_ENABLED) }
                    ?.getBoolean(NightNotesSync.KEY_ENABLED, NightNotesSync.DEFAULT_ENABLED)
            ),
            uploadPending = sp.getBoolean(NightNotesSync.KEY_UPLOAD_PENDING, false),
            deletePending = sp.getBoolean(NightNotesSync.KEY_DELETE_PENDING, false),
            rowDeletesPending =
                sp.getStringSet(NightNotesSync.KEY_ROW_DELETES, emptySet())?.toSet() ?: emptySet()
        )
    }

    /** 同步意图状态落盘并更新 UI 开关；状态没变则不写盘。 */
    private fun applyNotesSyncState(next: NightNotesSync.State) {
        // Compares with what is on disk, not with AppState. Equal states skip the write but still
        // refresh the UI switch.
        val current = notesSyncState()
        if (current == next) {
            _state.value = _state.value.copy(uploadNightNotes = next.enabled)
            return
        }
        try {
            // All four fields are written in one commit, so the enabled and pending flags change
            // on disk together.
            val committed = context.getSharedPreferences(NightNotesSync.PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(NightNotesSync.KEY_ENABLED, next.enabled)
                .putBoolean(NightNotesSync.KEY_UPLOAD_PENDING, next.uploadPending)
                .putBoolean(NightNotesSync.KEY_DELETE_PENDING, next.deletePending)
                .putStringSet(NightNotesSync.KEY_ROW_DELETES, next.rowDeletesPending)
                .commit()
            if (!committed) Log.w("GARMEVIK_NightNotes", "备注同步状态落盘失败(commit=false)")
        } catch (e: Exception) {
            Log.w("GARMEVIK_NightNotes", "备注同步状态落盘失败: ${e.message}")
        }
        _state.value = _state.value.copy(uploadNightNotes = next.enabled)
    }

    private fun loadNightNotes() {
        try {
            // 加载本地备注（离线可用）
            val local = NightNotesStore.load(context)
            _state.value = _state.value.copy(nightNotes = local)
        } catch (e: Exception) {
            Log.w("GARMEVIK_NightNotes", "备注加载失败: ${e.message}")
        }
    }

    /**
     * 启动时按「备注上传」开关与挂起标记补传、重试或继续删除云端备注。
     */
    private fun syncNightNotesOnStartup() {
        // The UI switch is set from disk before any action runs. onStartup maps the stored flags
        // to one action, and any other result does nothing.
        val state = notesSyncState()
        _state.value = _state.value.copy(uploadNightNotes = state.enabled)
        when (NightNotesSync.onStartup(state)) {
            // UPLOAD_ALL and RETRY_UPLOAD both resend every local note; they differ only in the
            // log line.
            NightNotesSync.Action.UPLOAD_ALL -> {
                Log.i("GARMEVIK_NightNotes", "启动补传全部备注（幂等）")
                uploadAllNightNotes()
            }
            NightNotesSync.Action.RETRY_UPLOAD -> {
                Log.i("GARMEVIK_NightNotes", "启动补传重试（上次有未上传成功的备注）")
                uploadAllNightNotes()
            }
            NightNotesSync.Action.DELETE_CLOUD -> {
                Log.i("GARMEVIK_NightNotes", "继续删除云端备注（上次关闭开关时删除失败）")
                deleteCloudNightNotes()
            }
            else -> {}
        }
    }

    /**
     * 用户改备注：立即写本地（UI 即时回显），再按开关状态上传服务端。
     */
    fun setNightNote(dateKey: String, dimId: String, text: String) {
        // NightNotesStore.set returns the whole updated notes map. That map replaces nightNotes
        // before uploadNightNote reads the text back from state.
        val updated = NightNotesStore.set(context, dateKey, dimId, text)
        _state.value = _state.value.copy(nightNotes = updated)
        uploadNightNote(dateKey, dimId)
    }

    /** 单点上传一条备注：上传失败记挂起标记，下次启动补传。 */
    private fun uploadNightNote(dateKey: String, dimId: String) {
        val state = notesSyncState()
        // A missing entry becomes an empty string, so a cleared note is still sent as an item when
        // itemsForSave allows it.
        val text = _state.value.nightNotes[dateKey]?.get(dimId).orEmpty()
        // An empty result from itemsForSave ends here with no flag change and no network call.
        val item = NightNotesSync.itemsForSave(
            state, dateKey, dimId, text, getNightNoteDimIds(), NightNotesStore.MAX_LEN
        ).firstOrNull() ?: return
        // afterSave's state is stored before the upload is queued. afterSaveUpload is applied
        // after the upload to a fresh read of the stored state, because queued jobs in between may
        // have changed it.
        applyNotesSyncState(NightNotesSync.afterSave(state, item))
        launchNotesSync {
            val ok = try {
                nightNotesClient.upload(listOf(item))
            } catch (e: Exception) {
                Log.w("GARMEVIK_NightNotes", "备注上传失败: ${e.message}")
                false
            }
            if (!ok) Log.w("GARMEVIK_NightNotes", "备注上传未成功，已留重试位（下次启动补传）")
            applyNotesSyncState(NightNotesSync.afterSaveUpload(notesSyncState(), item, ok))
        }
    }

    /** 把本地全部备注整批上传服务端。 */
    private fun uploadAllNightNotes() {
        val state = notesSyncState()
        val items = NightNotesSync.syncItems(
            state, _state.value.nightNotes, getNightNoteDimIds(), NightNotesStore.MAX_LEN
        )
        // With nothing to send, the batch counts as successful at once and no job is started.
        if (items.isEmpty()) {
            // 没有可上传的备注：本轮视为完成
            applyNotesSyncState(NightNotesSync.afterSyncBatch(state, true))
            return
        }
        launchNotesSync {
            val ok = try {
                nightNotesClient.upload(items)
            } catch (e: Exception) {
                Log.w("GARMEVIK_NightNotes", "备注补传失败: ${e.message}")
                false
            }
            if (ok) Log.i("GARMEVIK_NightNotes", "备注补传成功：${items.size} 条")
            else Log.w("GARMEVIK_NightNotes", "备注补传未成功，已留重试位（下次启动补传）")
            // Re-reads the stored state after the upload because earlier queued jobs may have
            // changed it.
            applyNotesSyncState(NightNotesSync.afterSyncBatch(notesSyncState(), ok))
        }
    }

    /** 删除服务端全部备注（关闭「备注上传」开关时，或启动续删时调用）。 */
    private fun deleteCloudNightNotes() {
        launchNotesSync {
            val ok = try {
                nightNotesClient.deleteAll()
            } catch (e: Exception) {
                Log.w("GARMEVIK_NightNotes", "云端备注删除失败: ${e.message}")
                false
            }
            if (!ok) Log.w("GARMEVIK_NightNotes", "云端备注删除未成功，已留重试位（下次启动重试）")
            applyNotesSyncState(NightNotesSync.afterDelete(notesSyncState(), ok))
        }
    }

    /** 用户确认「关闭上传」：先改开关到关，再删除云端备注。 */
    fun disableNightNotesUpload() {
        // The switch is stored as off before the delete job is queued. That job then waits for any
        // earlier queued notes job.
        applyNotesSyncState(NightNotesSync.afterConfirmDisable(notesSyncState()))
        Log.i("GARMEVIK_NightNotes", "备注上传开关：已关闭，删除云端备注")
        deleteCloudNightNotes()
    }

    /** 用户把开关打开时即时补传本地全部备注。 */
    fun enableNightNotesUpload() {
        // The enabled state is stored first, so uploadAllNightNotes builds its items from a state
        // in which the switch is already on.
        applyNotesSyncState(NightNotesSync.afterEnable(notesSyncState()))
        Log.i("GARMEVIK_NightNotes", "备注上传开关：已开启，补传本地全部备注")
        uploadAllNightNotes()
    }

    // ── 预热 ──────────────────────────────────────────

    /** 最近一次预热时间戳，用于防重复预热（每 5 分钟最多一次） */
    private var lastWarmupAt = 0L

    /** 预热云端容器 */
    fun warmup() {
        // Unconditional; warmupIfNeeded is the guarded entry point. error is cleared at the start
        // and set only when the warmup reports false.
        viewModelScope.launch {
            _state.value = _state.value.copy(isWarming = true, error = null)
            val ok = client.warmupContainer()
            _state.value = _state.value.copy(
                isWarming = false,
                isWarm = ok,
                error = if (!ok) "容器预热失败，首次分析可能较慢" else null
            )
        }
    }

    /** 条件预热：距上次 >5 分钟才启动预热 */
    fun warmupIfNeeded() {
        // lastWarmupAt is set before warming, so even a failed warmup blocks another attempt for 5
        // minutes (300,000 ms). While isWarm stays true, every call returns at the first check.
        val now = System.currentTimeMillis()
        // 已预热或正在预热，不重复
        if (_state.value.isWarm || _state.value.isWarming) return
        // 距上次刚预热过 5 分钟内，跳过
        if (now - lastWarmupAt < 5 * 60_000) return
        lastWarmupAt = now
        warmup()
    }

    /** 录音结束后自动上传分析 */
    fun autoUploadAfterRecording(context: Context) {
        // 已在上传/分析中 — 防重复
        if (_state.value.isUploading || _state.value.isAnalyzing) return
        viewModelScope.launch {
            // 容器未预热：先预热
            if (!_state.value.isWarm) {
                _state.value = _state.value.copy(isWarming = true, error = null)
                val warmOk = client.warmupContainer()
                _state.value = _state.value.copy(isWarming = false, isWarm = warmOk)
                if (!warmOk) {
                    _state.value = _state.value.copy(
                        error = "云端连接超时，录音已保存，可稍后点「上传」重试"
                    )
                    return@launch
                }
            }
            // 预热就绪后上传并分析
            uploadAndAnalyze(context)
        }
    }

    // ── 选文件 ────────────────────────────────────────

    fun selectFile(uri: Uri, fileName: String) {
        // Resets lastUploadId, so reAnalyze refuses until this new file has been uploaded.
        _state.value = _state.value.copy(
            selectedFileUri = uri,
            selectedFileName = fileName,
            isImportedFile = true,
            lastUploadId = "",
            error = null,
            // 从文件名解析录音开始时刻，供避雷标注按时刻绑定；解析不到→0
            recordingStartedAt = parseRecordingStartFromName(fileName)
        )
    }

    /**
     * 从录音文件名解析录音开始时刻（毫秒时间戳）。
     * 识别 yyyyMMdd[_-]HHmmss，退而识别 yyyyMMdd[_-]HHmm；不匹配返回 0。
     */
    private fun parseRecordingStartFromName(fileName: String): Long {
        // Tries the form with seconds first; a name with only HHmm falls through to the second
        // pattern. For example, 8 digits, a separator and 4 digits match only the second regex,
        // whose groupValues has 6 entries (the whole match plus 5 groups), so s becomes 0.
        val regex = Regex("""(\d{4})(\d{2})(\d{2})[_\-]?(\d{2})(\d{2})(\d{2})""")
        val m = regex.find(fileName)
            ?: Regex("""(\d{4})(\d{2})(\d{2})[_\-]?(\d{2})(\d{2})""").find(fileName)
            ?: return 0L
        return try {
            // destructured gives the first five groups. Seconds come from group 6 only when the
            // first pattern matched.
            val (y, mo, d, h, mi) = m.destructured
            val s = if (m.groupValues.size >= 7) m.groupValues[6].toInt() else 0
            val cal = Calendar.getInstance()
            // clear() zeroes every field, including milliseconds, so equal names give equal
            // timestamps. Calendar months are 0-based, hence mo - 1.
            cal.clear()
            // 按设备默认时区解析
            cal.set(y.toInt(), mo.toInt() - 1, d.toInt(), h.toInt(), mi.toInt(), s)
            cal.timeInMillis
        } catch (_: Exception) { 0L }
    }

    // ── 设置灵敏度 ────────────────────────────────────

    fun setSensitivity(mode: String) {
        _state.value = _state.value.copy(sensitivity = mode)
    }

    // ── 设置本地录音保留天数 ─────────────────────────
    fun setRetentionDays(days: Int) {
        // Stores days as given, using apply(), which writes asynchronously. The cleanup below
        // takes days as an argument instead of reading it back.
        _state.value = _state.value.copy(retentionDays = days)
        try {
            context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_RETENTION_DAYS, days)
                .apply()
        } catch (_: Throwable) {}
        // 按新的保留天数立即清理一次过期录音
        cleanupOldRecordings(days)
    }

    /** 清理超出本地保留天数的私有目录录音 + 结果缓存。 */
    fun cleanupOldRecordings(days: Int = _state.value.retentionDays) {
        // Cutoff in milliseconds. For example, days = 3 gives now minus 259,200,000; files last
        // modified before that are deleted.
        val cutoff = System.currentTimeMillis() - days.toLong() * 24L * 60L * 60L * 1000L
        // 中断录音不清理，等用户选择找回/丢弃
        val interrupted = RecordingService.getInterruptedRecording(context)?.absolutePath
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // 私有目录 Recordings：按文件修改时间删超龄录音
                val dir = File(context.getExternalFilesDir(null), RecordingService.RECORDING_FOLDER)
                // Only plain files directly in the folder are considered. A missing folder or a
                // null listing skips this step.
                dir.takeIf { it.exists() }?.listFiles()?.forEach { f ->
                    if (f.isFile && f.lastModified() < cutoff && f.absolutePath != interrupted) {
                        val deleted = f.delete()
                        Log.d("GARMEVIK_Cleanup", "已删除: ${f.name} → $deleted")
                    }
                }
            } catch (e: Exception) {
                Log.w("GARMEVIK_Cleanup", "私有目录清理失败: ${e.message}")
            }
            // A separate try, so a failed file deletion still lets the result cache be cleaned.
            try {
                ResultStore.cleanOlderThan(context, cutoff)
            } catch (e: Exception) {
                Log.w("GARMEVIK_Cleanup", "结果缓存清理失败: ${e.message}")
            }
        }
    }

    // ── 录制完成后的文件（无 content URI，直接用 File）────

    fun setRecordedFile(file: File, startedAt: Long = 0L) {
        // Same reset as selectFile, but flags the file as recorded. A non-positive startedAt falls
        // back to the time parsed from the name, which can itself be 0.
        _state.value = _state.value.copy(
            selectedFileUri = Uri.fromFile(file),
            selectedFileName = file.name,
            isImportedFile = false,
            lastUploadId = "",
            error = null,
            // 采集开始时刻；未知则回落解析文件名
            recordingStartedAt = if (startedAt > 0L) startedAt
                                 else parseRecordingStartFromName(file.name)
        )
    }

    fun setRecordedUri(uri: Uri, fileName: String, startedAt: Long = 0L) {
        _state.value = _state.value.copy(
            selectedFileUri = uri,
            selectedFileName = fileName,
            isImportedFile = false,
            lastUploadId = "",
            error = null,
            recordingStartedAt = if (startedAt > 0L) startedAt
                                 else parseRecordingStartFromName(fileName)
        )
    }

    // ── 上传并触发分析 ─────────────────────────────────

    fun uploadAndAnalyze(context: Context) {
        val uri = _state.value.selectedFileUri ?: run {
            _state.value = _state.value.copy(error = "请先选择或录制音频文件")
            return
        }
        // Captured before the launch, so a sensitivity change during the upload does not affect
        // this analysis. recordingStartedAt, by contrast, is read when the analysis starts.
        val sensitivity = _state.value.sensitivity

        viewModelScope.launch {
            _state.value = _state.value.copy(isUploading = true, uploadProgress = 0f, error = null)

            val filename = _state.value.selectedFileName.ifBlank {
                "recording_${System.currentTimeMillis()}.m4a"
            }

            val result = CloudStorage.upload(
                context = context,
                fileUri = uri,
                fileName = filename,
                onProgress = { p -> _state.value = _state.value.copy(uploadProgress = p) }
            )

            // 配额满时不自动清云端，由 UI 弹框让用户选择
            val uploadError = result.exceptionOrNull()
            // Quota errors are handled before the generic branch and set error to null, so the UI
            // shows only the quota dialog. clearCloudAndRetryUpload later restarts this method.
            if (uploadError is CloudStorage.QuotaExceededException) {
                _state.value = _state.value.copy(
                    isUploading = false,
                    cloudQuotaFull = true,
                    error = null  // 配额满只弹框，不显示错误
                )
                return@launch
            }

            if (uploadError != null) {
                _state.value = _state.value.copy(
                    isUploading = false,
                    cloudQuotaFull = false,
                    error = "上传失败: ${uploadError.message}"
                )
                return@launch
            }

            // Cannot throw here because both failure branches returned above.
            val uploadId = result.getOrThrow().uploadId
            _state.value = _state.value.copy(
                isUploading = false,
                lastUploadId = uploadId, uploadProgress = 1f
            )
            _state.value = _state.value.copy(isAnalyzing = true)

            // 触发分析
            val analyzeResult = client.analyzeByUploadId(
                uploadId = uploadId,
                mode = sensitivity,
                recordingStartedAt = _state.value.recordingStartedAt
            )

            if (analyzeResult.success) {
                // 记录本地保存时刻与录音开始时刻
                val stamped = analyzeResult.copy(
                    savedAt = System.currentTimeMillis(),
                    recordingStartedAt = _state.value.recordingStartedAt
                )
                // The new result goes to the front and the list is cut to 5, so history stays
                // newest-first with at most 5 entries.
                val newHistory = (listOf(stamped) + _state.value.history).take(5)
                sessionAnalyzedJobId = stamped.jobId
                _state.value = _state.value.copy(
                    isAnalyzing = false,
                    lastResult = stamped,
                    history = newHistory,
                    error = null
                )
                // Save comes first. Migration needs the new result in history, loadTrend rebuilds
                // from ResultStore, and polling loads clips, after which loadClips runs the
                // migration again.
                ResultStore.save(context, newHistory)
                VoicePrompt.onNewResult(context, newHistory, stamped)
                migrateClipFeedbackInHistory()
                loadTrend()
                ensureClipsPolling()
            } else {
                _state.value = _state.value.copy(
                    isAnalyzing = false, error = analyzeResult.error ?: "分析失败"
                )
            }
        }
    }

    // ── 重新分析 ────────

    fun reAnalyze() {
        // Needs the upload id from the last upload in this session; selecting or recording a file
        // resets it to blank.
        val uploadId = _state.value.lastUploadId
        if (uploadId.isBlank()) {
            _state.value = _state.value.copy(error = "请先上传录音")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(isAnalyzing = true, error = null)
            val result = client.analyzeByUploadId(
                uploadId,
                _state.value.sensitivity,
                _state.value.recordingStartedAt
            )

            // Same success path as uploadAndAnalyze. A failure keeps the previous lastResult and
            // history.
            if (result.success) {
                val stamped = result.copy(
                    savedAt = System.currentTimeMillis(),
                    recordingStartedAt = _state.value.recordingStartedAt
                )
                val newHistory = (listOf(stamped) + _state.value.history).take(5)
                sessionAnalyzedJobId = stamped.jobId
                _state.value = _state.value.copy(
                    isAnalyzing = false,
                    lastResult = stamped,
                    history = newHistory
                )
                ResultStore.save(context, newHistory)
                VoicePrompt.onNewResult(context, newHistory, stamped)
                migrateClipFeedbackInHistory()
                loadTrend()
                ensureClipsPolling()
            } else {
                _state.value = _state.value.copy(
                    isAnalyzing = false,
                    error = result.error ?: "分析失败"
                )
            }
        }
    }

    // ── 节律趋势 ──────────────────────────────────────

    /** 设置节律趋势展示范围（最近 N 晚），持久化后重新聚合 */
    fun setTrendDays(days: Int) {
        // Normalized before both the state and the prefs, so the stored value is one that
        // computeLocalTrend accepts unchanged.
        val safe = TrendNights.normalizedDays(days)
        _state.value = _state.value.copy(trendDays = safe)
        try {
            context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_TREND_DAYS, safe)
                .apply()
        } catch (_: Throwable) {}
        // Passes safe explicitly rather than relying on the default argument.
        loadTrend(safe)
    }

    /** 节律趋势：从本地结果缓存聚合最近 N 晚。 */
    fun loadTrend(days: Int = _state.value.trendDays) {
        // The trend is rebuilt from the stored results, not from in-memory history. Only the read
        // runs on IO: the state is written on the main thread, like every other writer's.
        viewModelScope.launch {
            _state.value = _state.value.copy(trendLoading = true)
            try {
                val history = withContext(Dispatchers.IO) { ResultStore.load(context) }
                // computeLocalTrend runs on the main thread after the IO read. A failure only
                // clears the loading flag and keeps the previous trend.
                val trend = computeLocalTrend(history, days)
                _state.value = _state.value.copy(
                    trend = trend,
                    trendLoading = false
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(trendLoading = false)
                Log.w("GARMEVIK_Trend", "趋势加载失败: ${e.message}")
            }
        }
    }

    /** 拉取样本；返回是否有任何录音有样本。
     *  fetchClips does its own I/O; the state write and the migration run on the main thread. */
    suspend fun loadClips(): Boolean = withContext(Dispatchers.Main) {
        // On failure the current clipsByJob is reused, so the write below keeps the loaded clips
        // and still clears clipsLoading.
        val clips = try {
            client.fetchClips()
        } catch (e: Exception) {
            Log.w("GARMEVIK_Clips", "样本拉取失败: ${e.message}")
            // 拉取失败保留已加载的样本
            _state.value.clipsByJob
        }
        _state.value = _state.value.copy(clipsByJob = clips, clipsLoading = false)
        Log.i("GARMEVIK_Clips", "loadClips done: ${clips.size} 条录音有样本")
        // Runs after every fetch because migrate is given both jobs' clips, which may only now be
        // present.
        migrateClipFeedbackInHistory()
        clips.isNotEmpty()
    }

    /** 轮询样本：每 6 秒一次，最多 30 次。
     *  停止条件：所有有微动的历史 jobId 都有样本。 */
    private var clipsPolling = false
    /**
     * A second call while polling returns at once. finally resets the flag even when the coroutine
     * is cancelled, so polling can start again later.
     */
    fun ensureClipsPolling() {
        if (clipsPolling) return
        clipsPolling = true
        viewModelScope.launch {
            try {
                // Makes at most 30 fetches, with a 6 s pause after each tick that still has
                // pending jobs, about 3 minutes in total. Polling stops early once nothing is
                // pending.
                for (i in 0 until 30) {
                    loadClips()
                    val state = _state.value
                    // Results with zero episodes never wait for clips, so a night without events
                    // does not keep polling going.
                    val anyPending = state.history.any { r ->
                        // 有微动次数却没样本数据，判定为待补
                        r.episodes > 0 && state.clipsByJob[r.jobId].isNullOrEmpty()
                    }
                    Log.i("GARMEVIK_Clips", "poll tick=$i pending=$anyPending")
                    if (!anyPending) break
                    delay(6000)
                }
            } finally { clipsPolling = false }
        }
    }

    /** 本地聚合节律趋势：从窗口起始晚到今晚逐晚汇总。 */
    private fun computeLocalTrend(
        history: List<BruxismClient.AnalysisResult>,
        days: Int,
    ): BruxismClient.TrendResult {
        // A null windowStart falls back to today, giving a one-night window.
        val d = TrendNights.normalizedDays(days)
        val today = TrendNights.todayNightKey(System.currentTimeMillis())
        val windowStart = TrendNights.windowStart(today, d) ?: today
        // Only the start time, save time and the two counts are passed on. aggregate returns sums
        // keyed by night.
        val records = history.map {
            TrendNights.Record(
                recordingStartedAt = it.recordingStartedAt,
                savedAt = it.savedAt,
                episodes = it.episodes,
                micros = it.micros,
            )
        }
        val aggregated = TrendNights.aggregate(records, today, d)

        val dayItems = ArrayList<BruxismClient.TrendDay>(d)
        var totalEpisodes = 0
        var totalMicros = 0
        var nightsWithData = 0
        try {
            // Walks every night from windowStart through today and adds a zero entry for nights
            // without data, so the list has one item per night in order. The keys are parsed as
            // ISO dates; a parse error is swallowed and leaves the items built so far.
            var cursor = LocalDate.parse(windowStart)
            val end = LocalDate.parse(today)
            while (!cursor.isAfter(end)) {
                val key = cursor.toString()
                val sum = aggregated[key]
                if (sum != null) {
                    // A night with data is reported as one scan, however many results were
                    // aggregated into it.
                    dayItems.add(BruxismClient.TrendDay(key, 1, sum.episodes, sum.micros))
                    totalEpisodes += sum.episodes
                    totalMicros += sum.micros
                    nightsWithData++
                } else {
                    dayItems.add(BruxismClient.TrendDay(key, 0, 0, 0))
                }
                cursor = cursor.plusDays(1)
            }
        } catch (_: Exception) {}

        // Counts every loaded result, not only those inside the window.
        val totalScans = history.size
        // Averages over nights with data, rounded to one decimal. For example, 7 episodes over 3
        // nights give round(23.33) = 23, which becomes 2.3.
        val avgEpisodes = if (nightsWithData > 0) Math.round(totalEpisodes * 10.0 / nightsWithData) / 10.0 else 0.0
        val avgMicros = if (nightsWithData > 0) Math.round(totalMicros * 10.0 / nightsWithData) / 10.0 else 0.0
        val summary = BruxismClient.TrendSummary(totalScans, totalEpisodes, totalMicros, nightsWithData, avgEpisodes, avgMicros)
        return BruxismClient.TrendResult(d, dayItems, summary)
    }

    // ── 清除错误 ──────────────────────────────────────

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    /** 手动清空云端全部录音（设置页按钮触发）。 */
    fun clearCloudRecordings() {
        // Prevents a second concurrent clear. clearCloudResult then holds either the success
        // message or the error text.
        if (_state.value.isClearingCloud) return
        viewModelScope.launch {
            _state.value = _state.value.copy(isClearingCloud = true, clearCloudResult = null)
            val result = client.clearCloudRecordings()
            val err = result.exceptionOrNull()
            _state.value = _state.value.copy(
                isClearingCloud = false,
                clearCloudResult = if (err == null) result.getOrThrow().message
                    else "清除失败: ${err.message}"
            )
        }
    }

    /** 保存睡前提醒设置并排定或取消下次提醒。 */
    fun saveReminder(setting: SleepReminder.Setting) {
        // Saved first, then the next reminder is scheduled or cancelled according to enabled; the
        // state is updated last.
        SleepReminder.save(context, setting)
        if (setting.enabled) SleepReminder.scheduleNext(context) else SleepReminder.cancel(context)
        _state.value = _state.value.copy(remind = setting)
    }

    /** 清掉清空云端的结果提示 */
    fun clearCloudResult() {
        _state.value = _state.value.copy(clearCloudResult = null)
    }

    /** 弹框：清空云端全部录音 + 重新上传当前录音 */
    fun clearCloudAndRetryUpload() {
        // Shares isClearingCloud with clearCloudRecordings, so only one clear runs at a time. On
        // success the selected file is uploaded again using the application context.
        if (_state.value.isClearingCloud) return
        viewModelScope.launch {
            _state.value = _state.value.copy(isClearingCloud = true, cloudQuotaFull = false, error = null)
            val result = client.clearCloudRecordings()
            _state.value = _state.value.copy(isClearingCloud = false)
            if (result.isSuccess) {
                // 清理成功 → 自动重新上传当前录音
                uploadAndAnalyze(context)
            } else {
                _state.value = _state.value.copy(
                    error = "云端清理失败：${result.exceptionOrNull()?.message}，可到「设置 → 清空云端录音」手动处理"
                )
            }
        }
    }

    /** 用户关掉「云端录音已满」弹框 */
    fun dismissQuotaDialog() {
        _state.value = _state.value.copy(cloudQuotaFull = false)
    }

    /** 注销账号：删除服务器账号数据并登出。
     *  成功后本设备退回未登录态；失败保留登录态、缓存原样可重试。 */
    fun deleteAccount(onDone: (success: Boolean, msg: String) -> Unit) {
        viewModelScope.launch {
            try {
                // On success, the in-memory history, result, trend and clips are cleared after
                // logout. On failure nothing changes, and onDone receives the error message.
                client.deleteAccount()
                AuthManager.logout(getApplication())
                _state.value = _state.value.copy(
                    history = emptyList(), lastResult = null, trend = null,
                    clipsByJob = emptyMap()
                )
                onDone(true, "账号已注销，相关个人数据已删除")
            } catch (e: Exception) {
                onDone(false, e.message ?: "注销失败，请稍后重试")
            }
        }
    }

    /** 检查更新：拉取版本元数据，发现新版返回 UpdateInfo */
    suspend fun checkForUpdate(): UpdateInfo? {
        // A call made while a check is running returns the previously stored info instead of
        // starting another check.
        if (_state.value.updateChecking) return _state.value.updateInfo
        _state.value = _state.value.copy(updateChecking = true)
        val info = UpdateChecker.checkUpdate(context)
        _state.value = _state.value.copy(updateChecking = false, updateInfo = info)
        return info
    }

    /** 下载更新 APK，进度写入 state 供 UI 显示；无更新信息时返回 null。 */
    suspend fun downloadUpdate(): File? {
        // Does nothing without a prior successful checkForUpdate. Progress callbacks write
        // updateProgress directly.
        val info = _state.value.updateInfo ?: return null
        _state.value = _state.value.copy(updateDownloading = true, updateProgress = 0f)
        val file = UpdateChecker.downloadApk(context, info.apkUrl) { p ->
            _state.value = _state.value.copy(updateProgress = p)
        }
        _state.value = _state.value.copy(updateDownloading = false)
        return file
    }

    /** 记录已自动跳转分析页的 jobId，防轮询重复触发 */
    fun markAutoNavigated(jobId: String) {
        _state.value = _state.value.copy(lastAutoNavigatedJobId = jobId)
    }

    /** 把进程被杀时中断未传的录音纳入待上传（选中该文件），用户点上传即可追传。 */
    fun recoverInterruptedRecording() {
        // Selecting the file and clearing the service's recording state turn it into an ordinary
        // pending upload; the user still starts the upload.
        val f = _state.value.interruptedRecording ?: return
        _state.value = _state.value.copy(
            interruptedRecording = null,
            interruptedDismissed = false,
            selectedFileUri = Uri.fromFile(f),
            selectedFileName = f.name,
            isImportedFile = false,
            error = null
        )
        // 清掉中断标记：文件已收入待上传，不再算未完成
        RecordingService.clearRecordingState(context)
    }

    /** 丢弃中断录音提示（不上传；文件保留不删）。 */
    fun dismissInterruptedRecording() {
        // Only hides the prompt. The file remains, and the service's recording state is not
        // cleared.
        _state.value = _state.value.copy(interruptedRecording = null, interruptedDismissed = true)
    }

    /** 从历史记录中删除一项（仅本地，不动云端）。 */
    fun deleteHistoryItem(index: Int) {
        val currentHistory = _state.value.history.toMutableList()
        // Out-of-range indexes are ignored. After removal, the new first item becomes lastResult,
        // or null when history is empty.
        if (index >= 0 && index < currentHistory.size) {
            currentHistory.removeAt(index)
            val newLastResult = currentHistory.firstOrNull()
            _state.value = _state.value.copy(
                history = currentHistory,
                lastResult = newLastResult
            )
            // loadTrend rebuilds from ResultStore, so it is called after this save.
            ResultStore.save(context, currentHistory)
            // 重新聚合趋势
            loadTrend()
        }
    }
}
