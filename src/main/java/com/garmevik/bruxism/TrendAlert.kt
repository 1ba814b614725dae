/*
 * Derives an optional cross-night alert: it finds the current result by job id or takes position
 * 0, compares it with the next older result, and scans for consecutive nightly decreases. The
 * alert also carries up to seven nights of chart data.
 */
package com.garmevik.bruxism

import com.garmevik.bruxism.api.BruxismClient
import java.time.Instant
import java.time.ZoneId
import kotlin.math.roundToInt

/**
 * Results that failed or were never saved are ignored by every step below.
 */
private fun usable(r: BruxismClient.AnalysisResult) = r.success && r.savedAt > 0

/**
 * 跨夜关联预警：找到"当前监测"在历史里的位置（优先 [resultJobId] 精确匹配，
 * 没有就假定最新=当前），取当前起 7 段，基线=其后一段（更早的一夜），查近期是否连续↓。
 * resultJobId 为空时假定最新一段即当前（position 0）。
 */
fun computeTrendAlert(
    history: List<BruxismClient.AnalysisResult>,
    resultJobId: String = "",
): TrendAlert? {
    val usableResults = history.filter { usable(it) }
    if (usableResults.size < 2) return null
    val pos = if (resultJobId.isNotBlank())
        // If the id is not found among usable results, no alert is returned; the code does not
        // fall back to position 0.
        usableResults.indexOfFirst { it.jobId == resultJobId }.takeIf { it >= 0 } ?: return null
    else 0
    val cur = usableResults[pos]

    val window = usableResults.subList(pos, usableResults.size).take(7)   // position pos 起最近 7 段
    val labels = window.map {
        try {
            // Uses the local date in the system time zone with the year removed, so labels shift
            // with the device's time zone.
            Instant.ofEpochMilli(it.savedAt).atZone(ZoneId.systemDefault()).toLocalDate()
                .toString().substring(5)   // "MM-DD"
        } catch (e: Exception) {
            ""
        }
    }
    val series = window.map { it.micros }
    val episodesSeries = window.map { it.episodes }

    // Assumes usableResults runs newest first, so pos + 1 is the older night used as baseline.
    val base = usableResults.getOrNull(pos + 1)   // 上一段（基线，更早一夜）
    // Example: 120 micros against a base of 100 gives +20 and DEGRADED. A missing base, a base
    // with zero micros, or a base not older than the current result gives 0.
    val deltaPct = if (base != null && base.micros > 0 && cur.savedAt > base.savedAt)
        ((cur.micros - base.micros) * 100.0 / base.micros).roundToInt() else 0

    // 从当前起逐夜比较相邻两夜，统计连续下降的次数
    var consec = 0
    // Example: micros 80, 90, 100 starting at pos give a count of 2. The first night that is not
    // lower than its older neighbour stops the count.
    for (i in pos until usableResults.size - 1) {
        val newer = usableResults[i].micros; val older = usableResults[i + 1].micros
        if (older > 0 && newer < older) consec++ else break
    }

    // DEGRADED is tested first, so a streak of two yields IMPROVED only when deltaPct is between
    // -14 and 19.
    val kind = when {
        deltaPct >= 20      -> AlertKind.DEGRADED
        deltaPct <= -15     -> AlertKind.IMPROVED
        consec >= 2         -> AlertKind.IMPROVED
        else                -> return null
    }
    return TrendAlert(
        kind = kind,
        deltaPct = deltaPct,
        latestMicros = cur.micros,
        baseMicros = base?.micros ?: 0,
        consecutiveDown = consec,
        labels = labels,
        series = series,
        episodesSeries = episodesSeries,
    )
}

/** 跨夜预警；序列均为新→旧。读取方用 streak/prevMicros/curMicros/recent* 这组名字。 */
data class TrendAlert(
    val kind: AlertKind,
    val deltaPct: Int,
    val latestMicros: Int,
    val baseMicros: Int,
    val consecutiveDown: Int,
    val labels: List<String>,
    val series: List<Int>,
    val episodesSeries: List<Int>,
) {
    val streak get() = consecutiveDown
    val prevMicros get() = baseMicros
    val curMicros get() = latestMicros
    val recentDates get() = labels
    val recentMicros get() = series
    val recentEpisodes get() = episodesSeries
}
