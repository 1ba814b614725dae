/*
 * Plots daily episode counts and micro-arousal totals as two lines with dots on one shared
 * vertical scale, so both series are measured against the tallest value of either. Days are spread
 * evenly from the left edge to the right edge. Lines need at least two days, while a dot is drawn
 * for every non-zero value.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import com.garmevik.bruxism.api.BruxismClient

import kotlin.math.max

/* ===================== 趋势图（Canvas 折线 + 点） ===================== */

@Composable
internal fun TrendChartCanvas(
    data: List<BruxismClient.TrendDay>,
    episodeColor: Color,
    microColor: Color,
    modifier: Modifier = Modifier,
) {
    val n = data.size
    // The floor of 1 keeps the divisor non-zero when the list is empty or every value is zero.
    val maxVal = (data.maxOfOrNull { max(it.episodeCount, it.totalMicros) } ?: 1).coerceAtLeast(1).toFloat()
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // With n > 1 the last day lands at x = w (e.g. 5 days on 400 px gives 100 px steps). A
        // single day uses span 2, so its dot sits at mid-width.
        val span = if (n > 1) (n - 1).toFloat() else 2f
        val stepX = w / span
        val dotR = 4.dp.toPx()
        val lineW = 2.5.dp.toPx()

        // 咬合次数折线
        if (n > 1) {
            val episodePath = Path()
            data.forEachIndexed { i, day ->
                val x = i * stepX
                val y = h - (day.episodeCount / maxVal) * h
                if (i == 0) episodePath.moveTo(x, y) else episodePath.lineTo(x, y)
            }
            drawPath(episodePath, episodeColor, style = Stroke(lineW, cap = StrokeCap.Round))
        }
        // 微觉醒折线
        if (n > 1) {
            val microPath = Path()
            data.forEachIndexed { i, day ->
                val x = i * stepX
                val y = h - (day.totalMicros / maxVal) * h
                if (i == 0) microPath.moveTo(x, y) else microPath.lineTo(x, y)
            }
            drawPath(microPath, microColor, style = Stroke(lineW, cap = StrokeCap.Round))
        }
        // 数据点
        data.forEachIndexed { i, day ->
            val x = if (n > 1) i * stepX else stepX
            // Zero values get no dot. They appear only as a line vertex on the bottom edge, or not
            // at all for a single day.
            if (day.episodeCount > 0) {
                drawCircle(episodeColor, dotR, Offset(x, h - (day.episodeCount / maxVal) * h))
            }
            if (day.totalMicros > 0) {
                drawCircle(microColor, dotR, Offset(x, h - (day.totalMicros / maxVal) * h))
            }
        }
    }
}
