/*
 * Shared helpers for showing micro-bite results. An adjusted count is sorted into a tier, and that
 * tier's card colors depend on the theme. The record just before a given one is found by time key,
 * a change against it is drawn as an arrow, and a night key becomes a short month-day label.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.garmevik.bruxism.api.BruxismClient

/**
 * Bounds are inclusive: 50 gives QUIET, 100 gives MODERATE and 101 gives HIGH; zero and negative
 * counts fall into QUIET.
 */
fun microTierOf(adjMicros: Int): MicroTier = when {
    adjMicros <= 50 -> MicroTier.QUIET
    adjMicros <= 100 -> MicroTier.MODERATE
    else -> MicroTier.HIGH
}

/** 微咬等级对应的卡片容器色 / 主体数字色，浅色模式取浅底深字，深色模式取深底亮字。 */
@Composable
fun microTierColors(tier: MicroTier): MicroTierColors {
    // The two fixed-color tiers follow the system dark setting, not the app's color scheme.
    val dark = isSystemInDarkTheme()
    return when (tier) {
        MicroTier.QUIET -> if (dark) {
            MicroTierColors(Color(0xFF2E4A32), Color(0xFFA5D6A7))
        } else {
            MicroTierColors(Color(0xFFE8F5E9), Color(0xFF2E7D32))
        }

        MicroTier.MODERATE -> if (dark) {
            MicroTierColors(Color(0xFF3E3520), Color(0xFFFFE082))
        } else {
            MicroTierColors(Color(0xFFFFFDE7), Color(0xFF8D6E00))
        }

        MicroTier.HIGH -> {
            // HIGH takes the theme's error roles, so it tracks the active color scheme in both
            // modes.
            val cs = MaterialTheme.colorScheme
            MicroTierColors(cs.errorContainer, cs.error)
        }
    }
}

/** 记录的时间：优先 recordingStartedAt，没有则用 savedAt。 */
private fun recordTimeKey(r: BruxismClient.AnalysisResult): Long =
    if (r.recordingStartedAt > 0) r.recordingStartedAt else r.savedAt

/** 取“刚好早于当前这条”的那条记录，没有更早的就返回 null。 */
fun previousRecordOf(history: List<BruxismClient.AnalysisResult>, current: BruxismClient.AnalysisResult):
        BruxismClient.AnalysisResult? {
    val curKey = recordTimeKey(current)
    // If the current record has neither time set, it has no usable order, so there is no previous
    // record.
    if (curKey <= 0L) return null
    // The current record is skipped by jobId, and equal time keys are excluded; with keys 100, 200
    // and 300 and a current key of 300, the 200 record wins.
    return history
        .filter { it.jobId != current.jobId && recordTimeKey(it) < curKey }
        .maxByOrNull { recordTimeKey(it) }
}

/**
 * 环比上一条是上升还是下降：紧贴在数值后面画一个小箭头。
 * delta==null 或 0 时不渲染任何内容。
 */
@Composable
fun DeltaArrow(delta: Int?, size: Dp = 15.dp) {
    if (delta == null || delta == 0) return
    val up = delta > 0
    Icon(
        imageVector = if (up) Icons.Default.ArrowUpward else Icons.Default.ArrowDownward,
        contentDescription = if (up) "比上一条检测记录多" else "比上一条检测记录少",
        modifier = Modifier.padding(start = 2.dp).size(size),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/** "2026-07-19" → "7月19日"；解析失败就原样返回。 */
fun formatNightKeyLabel(nightKey: String): String {
    val parts = nightKey.split("-")
    // Only the month and day parts are read, and toIntOrNull drops leading zeros, so "09" becomes
    // 9.
    if (parts.size != 3) return nightKey
    val month = parts[1].toIntOrNull() ?: return nightKey
    val day = parts[2].toIntOrNull() ?: return nightKey
    return "${month}月${day}日"
}
