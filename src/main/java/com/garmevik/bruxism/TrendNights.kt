/*
 * Collapses recordings into one entry per night inside a trailing window that ends today.
 * aggregate computes the window start, skips records that do not count, finds each record's night
 * key, and keeps whichever record betterThan prefers.
 */
package com.garmevik.bruxism

import java.time.LocalDate
import kotlin.text.Regex

object TrendNights {

    val ALLOWED_DAYS = listOf(5, 7, 10)
    const val DEFAULT_DAYS = 5
    private val DATE_KEY_RE = Regex("""\d{4}-\d{2}-\d{2}""")

    data class Record(
        val recordingStartedAt: Long,
        val savedAt: Long,
        val episodes: Int,
        val micros: Int,
    )
    data class NightSum(
        val episodes: Int,
        val micros: Int,
    )

    /** 归一化 days：只接受 [5,7,10]，其它回落默认 */
    fun normalizedDays(days: Int): Int = if (days in ALLOWED_DAYS) days else DEFAULT_DAYS

    fun todayNightKey(nowMs: Long): String = NightKey.of(nowMs)

    /**
     * Example: days 7 gives a start six days before today, so the inclusive range holds seven
     * nights. A malformed or unparseable key gives null.
     */
    fun windowStart(todayKey: String, days: Int): String? {
        if (!DATE_KEY_RE.matches(todayKey)) return null
        return try {
            LocalDate.parse(todayKey).minusDays((normalizedDays(days) - 1).toLong()).toString()
        } catch (_: Exception) {
            null
        }
    }

    fun inWindow(nightKey: String, startKey: String, todayKey: String): Boolean {
        if (!DATE_KEY_RE.matches(nightKey)) return false
        // Plain string comparison is chronological here because the keys are zero-padded
        // year-month-day.
        return nightKey >= startKey && nightKey <= todayKey
    }

    fun nightKeyFor(recordingStartedAt: Long, savedAt: Long): String? = when {
        // The recording start time is preferred over the save time. When neither is positive, the
        // record has no night key and is skipped.
        recordingStartedAt > 0 -> NightKey.of(recordingStartedAt)
        savedAt > 0 -> NightKey.of(savedAt)
        else -> null
    }

    fun aggregate(records: List<Record>, todayKey: String, days: Int): Map<String, NightSum> {
        val startKey = windowStart(todayKey, days) ?: return emptyMap()
        // Insertion order follows the first record seen for each night, and later replacements
        // keep that slot.
        val map = LinkedHashMap<String, NightSum>()

        for (r in records) {
            if (!countsTowardTrend(r.savedAt, r.episodes)) continue
            val nk = nightKeyFor(r.recordingStartedAt, r.savedAt) ?: continue
            if (!inWindow(nk, startKey, todayKey)) continue
            val existing = map[nk]
            if (existing == null || betterThan(r.episodes, r.micros, existing.episodes, existing.micros)) {
                map[nk] = NightSum(r.episodes, r.micros)
            }
        }
        return map
    }

    /**
     * Fewer episodes wins. With equal episodes, fewer micros wins: for example, 3 episodes with 10
     * micros beats 3 episodes with 12. An exact tie keeps the existing entry.
     */
    fun betterThan(candidateEpisodes: Int, candidateMicros: Int, currentEpisodes: Int, currentMicros: Int): Boolean =
        candidateEpisodes < currentEpisodes || (candidateEpisodes == currentEpisodes && candidateMicros < currentMicros)

    fun countsTowardTrend(savedAt: Long, episodes: Int): Boolean =
        savedAt != 0L && episodes != 0
}
