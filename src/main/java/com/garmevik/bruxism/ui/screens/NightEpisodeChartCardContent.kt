/*
 * Draws one night's episode chart inside a BoxWithConstraints. A Canvas draws hourly vertical grid
 * lines and one dot for each shown episode, and Text overlays then add three y-axis ticks and
 * hourly time labels. The Canvas works in pixels from the insets, and the overlays use the same
 * insets in Dp so the labels line up with the drawn grid. On the x-axis, time is a fraction of
 * durSec; on the y-axis, micros is a fraction of maxY.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

import com.garmevik.bruxism.api.BruxismClient

internal class NightEpisodeChartCardContent(private val leftInset: Dp, private val rightInset: Dp, private val canvasHeight: Dp, private val plotTop: Dp, private val plotBottom: Dp, private val maxY: Int, private val hours: Int, private val startMs: Long, private val labelWidth: Dp, private val durSec: Int, private val textColor: Color, private val shown: List<BruxismClient.EpisodeDetail>, private val gridColor: Color, private val dotColor: Color) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The ticks sit at zero, half and full scale; with maxY = 10 they are 0, 5 and 10.
        val ys = listOf(0f, (maxY / 2f), maxY.toFloat())
        // This Dp plot size matches the canvas's w and h, so the text overlays share the grid's
        // scale.
        val plotW = scope.maxWidth - leftInset - rightInset
        val plotH = canvasHeight - plotTop - plotBottom
        Canvas(modifier = Modifier.fillMaxWidth().height(canvasHeight), onDraw = {
            val l = leftInset.toPx()
            val r = size.width - rightInset.toPx()
            val t = plotTop.toPx()
            val b = size.height - plotBottom.toPx()
            val w = r - l
            val h = b - t
            if (hours >= 0) for (i in 0..hours) {
                // Hour i sits at i·3600/durSec of the plot width; with durSec = 7200, hour 1 lands
                // at the midpoint.
                val x = l + i * 3600f / durSec * w
                drawLine(color = gridColor, start = Offset(x, t), end = Offset(x, b), strokeWidth = 1.dp.toPx())
            }
            shown.forEach { item ->
                val x = l + (item.start / durSec).toFloat().coerceIn(0f, 1f) * w
                // Micros is clamped to 0..maxY, so values out of range sit on the plot edge, and y
                // is measured upward from the bottom b.
                val y = b - (item.micros.coerceIn(0, maxY).toFloat() / maxY) * h
                drawCircle(color = dotColor, radius = 4.dp.toPx(), center = Offset(x, y))
            }
        })
        // Each tick label sits at its value's height in the plot and is raised 6 dp.
        ys.forEach { value ->
            Text(text = formatTickValue(value), modifier = Modifier.offset(x = 0.dp, y = plotTop + (1f - value / maxY) * plotH - 6.dp), color = textColor, fontSize = 9.sp)
        }
        if (hours >= 0) for (i in 0..hours) {
            // Each label is centred on its grid line by subtracting half the label width, sits 4
            // dp below the plot, and shows startMs plus i hours.
            Text(text = formatBjtHm(startMs + i * 3600_000L), modifier = Modifier.width(labelWidth).offset(x = leftInset + (i * 3600f / durSec) * plotW - labelWidth / 2f, y = canvasHeight - plotBottom + 4.dp), color = textColor, fontSize = 9.sp, textAlign = TextAlign.Center)
        }
        // When no episodes are shown, a centred message says that all episode segments were marked
        // as false positives.
        if (shown.isEmpty()) Text(text = "全部发作段已标记为误报", modifier = with(scope) { Modifier.align(Alignment.Center) }.offset(y = -(plotBottom - plotTop) / 2f), color = textColor, fontSize = 11.sp)
    }
}
