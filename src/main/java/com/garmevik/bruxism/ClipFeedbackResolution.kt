/*
 * Merges per-clip labels from several sources into one map from rank to label, and maintains
 * time-stamped marks stored under recording keys. resolveLayered seeds the result with the current
 * job's labels. It then fills only still-empty ranks, first from each sibling and last from the
 * marks, so earlier layers always win. Timed layers pair marks with clips by start-time distance,
 * and each mark is used at most once. Recording keys are millisecond strings that merge within one
 * second, marks within half a second count as one segment, and trim caps the stored total by
 * dropping whole keys.
 */
package com.garmevik.bruxism

import kotlin.math.abs

object ClipFeedbackResolution {
    const val RECORDING_KEY_TOLERANCE_MS: Long = 1_000
    const val SAME_SEGMENT_TOLERANCE_SECONDS: Double = 0.5
    const val MATCH_TOLERANCE_SECONDS: Double = 2.0
    const val MAX_MARKS: Int = 500
    const val LABEL_FALSE_POSITIVE: String = "false_positive"

    /**
     * Runs resolveLayered with no siblings, so jobIdFeedback keeps priority and marks fill only
     * the ranks it leaves unlabeled.
     */
    fun resolve(
        jobIdFeedback: Map<Int, String>,
        clips: List<Clip>,
        marks: List<Mark>,
        toleranceSeconds: Double = MATCH_TOLERANCE_SECONDS
    ): Map<Int, String> {
        return resolveLayered(
            currentJobFeedback = jobIdFeedback,
            siblings = emptyList(),
            marks = marks,
            clips = clips,
            toleranceSeconds = toleranceSeconds
        )
    }

    /**
     * 三层优先级合并，高优先级先填，低优先级只填补空 rank：
     *   1) 当前任务 (currentJobFeedback, rank -> label)
     *   2) siblings：能全部对上 clip 的转成 startSeconds mark 走 timed-layer 匹配，否则按 rank 合并
     *   3) marks：按时间锚点匹配
     */
    fun resolveLayered(
        currentJobFeedback: Map<Int, String>,
        siblings: List<SiblingFeedback>,
        marks: List<Mark>,
        clips: List<Clip>,
        toleranceSeconds: Double = MATCH_TOLERANCE_SECONDS
    ): Map<Int, String> {
        val resolved = mutableMapOf<Int, String>()
        resolved.putAll(currentJobFeedback)
        // With no clips, every sibling layer is skipped, including the rank-only fallback, so only
        // the current job's feedback is returned.
        if (clips.isEmpty()) {
            return resolved
        }
        for (sibling in siblings) {
            // Each sibling label becomes a mark at the start time of the clip with the same rank.
            // Labels whose rank has no clip are dropped, and the size check below detects this.
            val siblingMarks = sibling.labelByRank.mapNotNull { (rank, label) ->
                sibling.clipsByRank.firstOrNull { it.rank == rank }
                    ?.let { Mark(startSeconds = it.startSeconds, micros = 0, label = label) }
            }
            if (siblingMarks.isNotEmpty() && siblingMarks.size == sibling.labelByRank.size) {
                applyTimedLayer(resolved, siblingMarks, clips, toleranceSeconds)
            } else {
                // 无法全部对上 clip 时退化到按 rank 直接合并
                applyRankLayer(resolved, sibling.labelByRank)
            }
        }
        applyTimedLayer(resolved, marks, clips, toleranceSeconds)
        return resolved
    }

    /**
     * Matches greedily, closest pair first. For example, clips of rank 1 at 10.0 and rank 2 at
     * 11.0 and one mark at 10.4 with tolerance 2.0 give edges of 0.4 and 0.6. The 0.4 edge is
     * taken first, so rank 1 gets the label and rank 2 stays empty.
     */
    private fun applyTimedLayer(
        target: MutableMap<Int, String>,
        candidates: List<Mark>,
        clips: List<Clip>,
        toleranceSeconds: Double
    ) {
        if (candidates.isEmpty()) return
        data class Candidate(val rank: Int, val markIndex: Int, val distance: Double)
        val edges = mutableListOf<Candidate>()
        for (clip in clips) {
            for ((idx, mark) in candidates.withIndex()) {
                val d = kotlin.math.abs(mark.startSeconds - clip.startSeconds)
                if (d <= toleranceSeconds) edges.add(Candidate(clip.rank, idx, d))
            }
        }
        // When two edges have the same distance, the lower rank is tried first.
        edges.sortWith(compareBy({ it.distance }, { it.rank }))
        val usedMarks = HashSet<Int>()
        for (edge in edges) {
            // The mark is marked as used before the rank is checked. A mark whose closest rank is
            // already filled is therefore consumed and never falls through to a farther empty
            // rank.
            if (usedMarks.add(edge.markIndex) && target[edge.rank] == null) {
                target[edge.rank] = candidates[edge.markIndex].label
            }
        }
    }

    private fun applyRankLayer(
        target: MutableMap<Int, String>,
        labelByRank: Map<Int, String>
    ) {
        for ((rank, label) in labelByRank) {
            if (target[rank] == null) target[rank] = label
        }
    }

    /**
     * 是否同一次录音：两者均为正且相差 <1 秒视为同源。
     */
    fun isSameRecording(recordingStartedAtA: Long, recordingStartedAtB: Long): Boolean {
        // Non-positive timestamps never match, not even each other, so 0 and 0 gives false.
        if (recordingStartedAtA <= 0L || recordingStartedAtB <= 0L) return false
        return abs(recordingStartedAtA - recordingStartedAtB) < RECORDING_KEY_TOLERANCE_MS
    }

    /**
     * 决定用哪个 key 写入：若已有数字 key 与本次 startedAtMs 相差 <1 秒，则复用最接近的一个；
     * 否则以 startedAtMs 原值为新 key。
     */
    fun keyFor(existingKeys: Collection<String>, recordingStartedAtMs: Long): String {
        // Keys that are not numbers are ignored. With keys "1000" and "1800" and a start of 1500,
        // the distances are 500 and 300, so "1800" is reused.
        val nearest = existingKeys
            .mapNotNull { key -> key.toLongOrNull()?.let { keyMs -> keyMs to abs(keyMs - recordingStartedAtMs) } }
            .filter { it.second < RECORDING_KEY_TOLERANCE_MS }
            .minByOrNull { it.second }
        return nearest?.first?.toString() ?: recordingStartedAtMs.toString()
    }

    /** 按 startSeconds 归并：±0.5 秒视为同一段，新值覆盖旧值，结果按 startSeconds 排序。 */
    fun upsert(marks: List<Mark>, mark: Mark): List<Mark> {
        val updated = marks.toMutableList()
        // Only the first stored mark within 0.5 s is replaced. Any other marks near the new time
        // stay in the list.
        val index = updated.indexOfFirst { abs(it.startSeconds - mark.startSeconds) <= SAME_SEGMENT_TOLERANCE_SECONDS }
        if (index >= 0) {
            updated[index] = mark
        } else {
            updated.add(mark)
        }
        return updated.sortedBy { it.startSeconds }
    }

    /** 删除与 startSeconds 相距 ±0.5 秒内的 mark。*/
    fun removeAt(marks: List<Mark>, startSeconds: Double): List<Mark> {
        // A mark exactly 0.5 s away is kept, because the filter keeps only marks farther than 0.5
        // s.
        return marks.filter { abs(it.startSeconds - startSeconds) > SAME_SEGMENT_TOLERANCE_SECONDS }
    }

    /**
     * 筛出 false_positive marks，按 startSeconds 排序后以 ±0.5 秒同段去重。
     */
    fun falsePositiveMarks(marks: List<Mark>): List<Mark> {
        val deduped = mutableListOf<Mark>()
        // Sorting keeps the earliest mark of each cluster. Each new mark is compared with every
        // kept mark, so marks at 0.0, 0.4 and 0.8 keep 0.0 and 0.8.
        for (mark in marks.sortedBy { it.startSeconds }) {
            if (mark.label != LABEL_FALSE_POSITIVE) continue
            if (deduped.none { abs(it.startSeconds - mark.startSeconds) <= SAME_SEGMENT_TOLERANCE_SECONDS }) {
                deduped.add(mark)
            }
        }
        return deduped
    }

    /** 返回去重后的 (段数, micros 总和)。*/
    fun countFalsePositives(marks: List<Mark>): Pair<Int, Int> {
        val deduped = falsePositiveMarks(marks)
        // Micros are summed only over the marks that survive deduplication.
        return Pair(deduped.size, deduped.sumOf { it.micros })
    }

    /**
     * 选出解算结果为 label 的 clip，按 startSeconds 排序并以 ±0.5 秒同段去重。
     */
    fun selectSegments(
        resolved: Map<Int, String>,
        clips: List<Clip>,
        label: String = LABEL_FALSE_POSITIVE
    ): List<Clip> {
        val rankMatches = mutableListOf<Clip>()
        // Clips with no resolved label, or a different one, are skipped. Among the rest, the
        // earliest clip within each 0.5 s cluster is kept.
        for (clip in clips.sortedBy { it.startSeconds }) {
            if (resolved[clip.rank] != label) continue
            if (rankMatches.none { abs(it.startSeconds - clip.startSeconds) <= SAME_SEGMENT_TOLERANCE_SECONDS }) {
                rankMatches.add(clip)
            }
        }
        return rankMatches
    }

    /**
     * 返回 false_positive 段的 (段数, micros 总和)。
     */
    fun summarizeFalsePositives(resolved: Map<Int, String>, clips: List<Clip>): Pair<Int, Int> {
        val segments = selectSegments(resolved, clips)
        return Pair(segments.size, segments.sumOf { it.micros })
    }

    /**
     * 所有 key 下 mark 的总数。
     */
    fun totalMarks(all: Map<String, List<Mark>>): Int = all.values.sumOf { it.size }

    /**
     * 保持 marks 总数 <= MAX_MARKS：超过时按 key 的数值从小到大（非数字 key 最先）整 key 淘汰，直到不超过上限。
     */
    fun trim(all: Map<String, List<Mark>>): Map<String, List<Mark>> {
        var count = totalMarks(all)
        if (count <= MAX_MARKS) return all
        val mutable = all.toMutableMap()
        // Keys that are not numbers sort as Long.MIN_VALUE and are evicted first, with ties broken
        // by string order.
        val sortedKeys = all.keys.sortedWith(compareBy({ it.toLongOrNull() ?: Long.MIN_VALUE }, { it }))
        for (key in sortedKeys) {
            // Whole keys are dropped, so the total can end well below MAX_MARKS. With 520 marks
            // where the first key holds 300, only 220 remain.
            if (count <= MAX_MARKS) break
            val removed = mutable.remove(key)
            count -= removed?.size ?: 0
        }
        return mutable
    }
}
