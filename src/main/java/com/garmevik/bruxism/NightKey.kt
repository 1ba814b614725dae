/*
 * Turns epoch milliseconds into a yyyy-MM-dd date string in the fixed Asia/Shanghai zone. Times
 * before 06:00 are moved back one day, so a night's recording falls on the evening it began.
 */
package com.garmevik.bruxism

import java.time.Instant
import java.time.ZoneId

/** 00:00–06:00 记为前一晚卡片。 */
object NightKey {
    private val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
    private const val EARLY_MORNING_HOUR = 6
    private const val ONE_DAY_MS = 24L * 60L * 60L * 1000L

    fun day(epochMs: Long): String =
        Instant.ofEpochMilli(epochMs).atZone(ZONE).toLocalDate().toString()

    fun of(epochMs: Long): String {
        val zoned = Instant.ofEpochMilli(epochMs).atZone(ZONE)
        val hour = zoned.hour
        val ts = if (hour < EARLY_MORNING_HOUR) epochMs - ONE_DAY_MS else epochMs
        return day(ts)
    }

    /**
     * Prefers the recording start, then the save time, then the current clock; zero or a negative
     * value counts as unset.
     */
    fun ofResult(recordingStartedAt: Long, savedAt: Long): String = when {
        recordingStartedAt > 0L -> of(recordingStartedAt)
        savedAt > 0L -> of(savedAt)
        else -> of(System.currentTimeMillis())
    }
}
