/*
 * Draws a bedtime chart with one point per night. Two shaded bands and three dashed rules mark the
 * 21:00–25:00 window. A single-colour line joins consecutive nights, and each night gets a dot
 * coloured by the band it falls in. yOf sets the vertical position: it clamps minutes to the axis
 * range, then scales sleepTimeChartCardYFrac by the plot height. xOf sets the horizontal position
 * by splitting the width into one column per night. The canvas clears its semantics, so it exposes
 * nothing to accessibility services.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/* ===================== 睡眠时间折线（Canvas） ===================== */

@Composable
internal fun SleepTimeChartCanvas(
    nights: List<SleepNightPoint>,
    axisMin: Int,
    axisMax: Int,
    axisSpan: Float,
    chartLeft: Dp = SLEEP_TIME_CHART_LEFT,
    chartRight: Dp = SLEEP_TIME_CHART_RIGHT,
    chartTop: Dp = SLEEP_TIME_CHART_TOP,
    chartBottom: Dp = SLEEP_TIME_CHART_BOTTOM,
    modifier: Modifier = Modifier,
) {
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    val plainColor = MaterialTheme.colorScheme.primary
    val haiColor = MaterialTheme.colorScheme.error       // 亥
    val ziColor  = MaterialTheme.colorScheme.tertiary    // 子
    Canvas(
        modifier = modifier.fillMaxWidth().height(SLEEP_TIME_CHART_HEIGHT)
            .clearAndSetSemantics {}
    ) {
        val left = chartLeft.toPx()
        val right = size.width - chartRight.toPx()
        val top = chartTop.toPx()
        val bottom = size.height - chartBottom.toPx()
        val plotW = right - left
        val plotH = bottom - top
        val n = nights.size
        // Each night owns an equal column, e.g. a 300 px plot with 10 nights gives 30 px per
        // column.
        val step = plotW / n       // 每晚占一列

        fun yOf(m: Float): Float {
            // Clamping pins out-of-range times to the plot edge instead of drawing them outside
            // the plot.
            val mm = m.coerceIn(axisMin.toFloat(), axisMax.toFloat())
            return top + plotH * sleepTimeChartCardYFrac(axisMax, axisSpan, mm)
        }
        // 亥/子时分界带（21:00–23:00 / 23:00–25:00，用主题色 + 透明度示意）
        fun band(t0: Float, t1: Float, c: Color) {
            // Both band edges are clamped to the plot. The rect is drawn only when t0's y lies
            // below t1's, so a band squeezed to zero height by the axis range is skipped.
            val yA = yOf(t1).coerceIn(top, bottom); val yB = yOf(t0).coerceIn(top, bottom)
            if (yB > yA) drawRoundRect(c, topLeft = Offset(left, yA),
                size = Size(plotW, yB - yA), cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx()), alpha = 0.4f)
        }
        band(21 * 60f, 23 * 60f, haiColor)
        band(23 * 60f, 25 * 60f, ziColor)
        // 时辰边界虚线
        listOf(21 * 60f, 23 * 60f, 25 * 60f).forEach { m ->
            val y = yOf(m)
            drawLine(gridColor, Offset(left, y), Offset(right, y), strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f)))
        }
        // X 位置：午夜后的点落在列右边界，其余落在列中央
        fun xOf(idx: Int, afterMidnight: Boolean): Float {
            // With a 30 px step, night 2 sits at left+75 normally and at left+90 when it falls
            // after midnight.
            return left + (idx + if (afterMidnight) 1f else 0.5f) * step
        }
        // 折线（相邻有数据才连）+ 数据点（线单色，点按时辰着色）
        val line = Path(); var started = false; var prev = -1
        for (i in 0 until n) {
            val m = nights[i].minutes ?: continue
            val x = xOf(i, nights[i].afterMidnight); val y = yOf(m)
            // Only nights with adjacent indices are joined, so a null night breaks the line. For
            // example, data at 0, 1 and 3 joins 0–1 and starts a new segment at 3.
            if (started && prev == i - 1) line.lineTo(x, y) else line.moveTo(x, y)
            started = true; prev = i
        }
        drawPath(line, plainColor, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
        for (i in 0 until n) {
            val m = nights[i].minutes ?: continue
            // The colour is chosen from the unclamped minutes: [1260, 1380) gets the 亥 colour,
            // [1380, 1500) the 子 colour, and anything else the plain line colour.
            val c = when {
                m >= 21 * 60f && m < 23 * 60f -> haiColor
                m >= 23 * 60f && m < 25 * 60f -> ziColor
                else -> plainColor
            }
            drawCircle(c, 4.dp.toPx(), Offset(xOf(i, nights[i].afterMidnight), yOf(m)))
        }
    }
}
