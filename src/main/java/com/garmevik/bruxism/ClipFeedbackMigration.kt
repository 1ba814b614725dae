package com.garmevik.bruxism

import kotlin.math.abs

/**
 * Pure helper for migrating per-job feedback labels from an old clip list to
 * a new clip list whose set or ranks may have changed. Labels are never
 * silently dropped: every old labeled clip that can't be resolved lands in
 * [Result.skipped] with a reason.
 */
object ClipFeedbackMigration {

    /** A clip's rank + start time; everything else is irrelevant for migration. */
    data class Clip(val rank: Int, val startSeconds: Double)

    enum class SkipReason {
        /** Old rank is missing and the clip count differs, so no safe mapping exists. */
        OLD_CLIP_MISSING_AND_COUNT_DIFFERS,

        /** No new clip sits within [MAX_TIME_DELTA_SECONDS] of the old clip. */
        NO_NEW_CLIP_WITHIN_TOLERANCE,

        /** The target rank already has a label; the existing label wins. */
        TARGET_ALREADY_LABELED,
    }

    data class Result(
        /** existingNewFeedback plus the migrated entries for ranks not yet labeled. */
        val feedback: Map<Int, String>,
        val migratedCount: Int,
        /** Old rank → why it was not migrated. */
        val skipped: List<Pair<Int, SkipReason>>,
    )

    /**
     * Max |Δt| between an old clip and a new clip that we still treat as the
     * same physical clip.
     */
    const val MAX_TIME_DELTA_SECONDS = 2.0

    /** Maximum number of entries kept per job. */
    const val MAX_JOB_ENTRIES = 200

    /**
     * Compute a fingerprint string from the recording start (quantized to
     * seconds) and its duration. Returns null when either value is not
     * positive.
     */
    fun fingerprint(recordingStartedAtMs: Long, durationSeconds: Int): String? {
        // Integer division truncates: 5_500 ms with 30 s gives "5:30", and anything under 1000 ms
        // gives null.
        val sec = recordingStartedAtMs / 1000L
        if (sec <= 0L || durationSeconds <= 0) return null
        return "$sec:$durationSeconds"
    }

    /**
     * @param oldFeedback  rank → feedback label on the old clip list
     * @param oldClips     old clip list (rank + start time are all we use)
     * @param newClips     new clip list
     */
    fun migrate(
        oldFeedback: Map<Int, String>,
        oldClips: List<Clip>,
        newClips: List<Clip>,
        existingNewFeedback: Map<Int, String> = emptyMap(),
    ): Result {
        // Existing labels go in first so they always win over migrated ones.
        val merged = LinkedHashMap<Int, String>().apply { putAll(existingNewFeedback) }
        val skipped = ArrayList<Pair<Int, SkipReason>>()
        var migrated = 0

        // Entries go in ascending old rank, so when two old clips resolve to the same new rank,
        // the lower old rank claims it and the other is skipped.
        for ((oldRank, label) in oldFeedback.entries.sortedBy { it.key }) {
            val targetRank = resolveTargetRank(oldRank, oldClips, newClips)
            if (targetRank == null) {
                skipped.add(oldRank to skipReasonFor(oldRank, oldClips))
                continue
            }
            // The rank may hold an existing label or one migrated earlier in this loop.
            if (merged.containsKey(targetRank)) {
                skipped.add(oldRank to SkipReason.TARGET_ALREADY_LABELED)
                continue
            }
            merged[targetRank] = label
            migrated += 1
        }
        return Result(feedback = merged, migratedCount = migrated, skipped = skipped)
    }

    private fun resolveTargetRank(
        oldRank: Int,
        oldClips: List<Clip>,
        newClips: List<Clip>,
    ): Int? {
        val old = oldClips.find { it.rank == oldRank }
        if (old == null) {
            // Old rank is not in the old clip list. Only safe when the clip
            // count is identical — otherwise we can't tell which old clip a
            // new rank refers to.
            return if (oldClips.size == newClips.size) oldRank else null
        }
        // Distance ties go to the lower new rank. Old clips at 10.0 and 11.5 both pick a new clip
        // at 10.8 (Δ 0.8 and 0.7), so one of them is later skipped as already labeled.
        return newClips
            .map { it to abs(it.startSeconds - old.startSeconds) }
            .filter { (_, d) -> d <= MAX_TIME_DELTA_SECONDS }
            .minWithOrNull(compareBy({ it.second }, { it.first.rank }))
            ?.first?.rank
    }

    /**
     * Called only after resolution failed. A missing old rank therefore means the clip counts
     * differed.
     */
    private fun skipReasonFor(oldRank: Int, oldClips: List<Clip>): SkipReason {
        if (oldClips.isEmpty()) return SkipReason.OLD_CLIP_MISSING_AND_COUNT_DIFFERS
        val hadOldRank = oldClips.any { it.rank == oldRank }
        return if (hadOldRank) {
            SkipReason.NO_NEW_CLIP_WITHIN_TOLERANCE
        } else {
            SkipReason.OLD_CLIP_MISSING_AND_COUNT_DIFFERS
        }
    }
}
