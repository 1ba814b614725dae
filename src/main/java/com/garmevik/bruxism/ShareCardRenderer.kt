/*
 * Draws one analysis result and an optional trend alert onto a fixed 1080×1440 bitmap, then writes
 * it as a PNG to the given file. render paints the layers from top to bottom in order: the
 * gradient, the header and date, the number card and the alert band. It then calls drawLineChart
 * twice and compresses the image last. makeCardFile only builds a timestamped cache path that can
 * be passed in as destFile. Any exception while drawing or writing is logged, and render returns
 * false instead of throwing.
 */
package com.garmevik.bruxism

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Log
import com.garmevik.bruxism.api.BruxismClient
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * 把一份检测结果渲染成分享图 PNG：
 *  - 上半：微动总数 / 发作段 / 警报
 *  - 下半：两张折线 —— ①发作段（上升红/下降绿）
 *           ②咬合微动（上升紫/下降蓝）
 */
object ShareCardRenderer {

    /**
     * Every coordinate below is an absolute pixel position against this canvas size, so changing W
     * or H means moving the hard-coded positions too.
     */
    private const val W = 1080
    private const val H = 1440

    private val BG_TOP = Color.rgb(0xFF, 0xE0, 0xD6)
    private val BG_BOTTOM = Color.rgb(0xFF, 0xF4, 0xEE)
    private val CARD_BG = Color.rgb(0xFF, 0xFF, 0xFF)
    private val TEXT_MAIN = Color.rgb(0x4A, 0x20, 0x20)
    private val TEXT_SUB = Color.rgb(0x96, 0x78, 0x78)
    private val PINK_DARK = Color.rgb(0xF0, 0x62, 0x92)
    private val GREEN = Color.rgb(0x66, 0xBB, 0x6A)   // 改善 = 绿
    private val RED = Color.rgb(0xEF, 0x53, 0x50)     // 提醒 = 红
    private val BLUE = Color.rgb(0x42, 0x85, 0xF4)    // 微动下降 = 蓝
    private val PURPLE = Color.rgb(0xAB, 0x47, 0xBC)  // 微动上升 = 紫
    private val FLAT = Color.rgb(0xB4, 0xAA, 0xAA)    // 持平 = 灰

    fun render(context: Context, result: BruxismClient.AnalysisResult, alert: TrendAlert?, destFile: File): Boolean {
        return try {
            val bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
            val c = Canvas(bitmap)

            // 背景渐变（粉 -> 浅粉）
            val bgPaint = Paint()
            // The gradient is drawn as 4-pixel bands. t runs from 0 at the top to 1436/1440 on the
            // last band, so BG_BOTTOM is approached but never fully reached. For example, i=720
            // gives t=0.5.
            for (i in 0 until H step 4) {
                val t = i.toFloat() / H
                bgPaint.color = lerpColor(BG_TOP, BG_BOTTOM, t)
                c.drawRect(0f, i.toFloat(), W.toFloat(), (i + 4).toFloat(), bgPaint)
            }

            // 顶部：标题 + 日期
            val fmt = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)
            // Date treats savedAt as epoch milliseconds.
            val dateStr = fmt.format(Date(result.savedAt))
            drawText(c, "牙夜静 · 夜间磨牙检测", 72f, 100f, 50f, Typeface.DEFAULT_BOLD, TEXT_MAIN)
            drawText(c, dateStr, 72f, 148f, 30f, Typeface.DEFAULT, TEXT_SUB)

            // 主数字卡（微动总数大字 + 发作段 / 录音时长）
            val cardTop = 186f
            val cardBottom = 462f
            val cardPaint = Paint().apply { color = CARD_BG; isAntiAlias = true }
            c.drawRoundRect(RectF(60f, cardTop, W - 60f, cardBottom), 36f, 36f, cardPaint)

            val micros = result.micros
            val microStr = micros.toString()
            // Counts above 200 turn the large number red; 200 itself stays TEXT_MAIN.
            val microColor = if (micros > 200) RED else TEXT_MAIN
            val microPaint = paint(120f, Typeface.DEFAULT_BOLD, microColor)
            // The number is centred by an estimate of 34 px per character instead of by measuring
            // it. For example, "150" gives 540 − 3×34 = 438.
            val microX = W / 2f - microStr.length * 34f
            c.drawText(microStr, microX, 336f, microPaint)
            drawText(c, "次 咬合微动总数", 390f, 406f, 38f, Typeface.DEFAULT_BOLD, TEXT_SUB)
            val ratioStr = "发作段 ${result.episodes} 次 · 录音时长 ${result.durationMinutes.toInt()} 分钟"
            // ratioW is about half the text width (13 px per character at 26 px size), so W/2 −
            // ratioW roughly centres the line.
            val ratioW = ratioStr.length * 13f
            drawText(c, ratioStr, W / 2f - ratioW, 448f, 26f, Typeface.DEFAULT, TEXT_SUB)

            // 警报条
            val alertTop = 488f
            val alertBottom = 688f
            // A null alert or kind NONE gives a lavender band, IMPROVED gives green, and any other
            // kind gives a red tint.
            val alertColor = when {
                alert == null || alert.kind == AlertKind.NONE -> Color.rgb(0xF5, 0xF0, 0xFF)
                alert.kind == AlertKind.IMPROVED -> Color.rgb(0xE8, 0xF8, 0xE9)
                else -> Color.rgb(0xFD, 0xE9, 0xE9)
            }
            val alertPaint = Paint().apply { color = alertColor; isAntiAlias = true }
            c.drawRoundRect(RectF(60f, alertTop, W - 60f, alertBottom), 32f, 32f, alertPaint)

            if (alert != null && alert.kind != AlertKind.NONE) {
                val isImproved = alert.kind == AlertKind.IMPROVED
                val accent = if (isImproved) GREEN else RED
                val arrow = if (isImproved) "↓ 改善" else "↑ 提醒"
                drawText(c, arrow, 120f, 588f, 52f, Typeface.DEFAULT_BOLD, accent)
                // The detail line is chosen in priority order. A streak of 2 or more wins
                // regardless of kind. Next, a non-zero deltaPct is shown as an absolute percent,
                // with the word chosen by kind. Otherwise the fallback text is used.
                val detail = when {
                    alert.streak >= 2 -> "连续 ${alert.streak} 次检测逐步改善"
                    alert.deltaPct != 0 -> {
                        val word = if (isImproved) "减少" else "增加"
                        "较上次 $word ${abs(alert.deltaPct)}%"
                    }
                    else -> "趋势向好，继续保持"
                }
                drawText(c, detail, 396f, 586f, 40f, Typeface.DEFAULT_BOLD, TEXT_MAIN)
                val compare = "上次 ${alert.prevMicros} 次 → 本次 ${alert.curMicros} 次"
                drawText(c, compare, 396f, 646f, 30f, Typeface.DEFAULT, TEXT_SUB)
            } else {
                drawText(c, "坚持检测，守护睡眠健康", 353f, 604f, 38f, Typeface.DEFAULT_BOLD, TEXT_MAIN)
            }

            // Without an alert, each chart gets one point labelled "今" with the current value.
            // Lists are newest-first, and dates must be at least as long as the values:
            // drawLineChart indexes labels by point, and a shorter list throws into render's
            // catch.
            val dates = (alert?.recentDates ?: listOf("今"))
            val episodes = (alert?.recentEpisodes ?: listOf(result.episodes))
            val micro = (alert?.recentMicros ?: listOf(micros))

            // 折线①：发作段（上升红 / 下降绿）
            drawLineChart(
                c, RectF(100f, 748f, W - 100f, 968f),
                "发作段趋势（近 7 次）", 722f, dates, episodes,
                upColor = RED, downColor = GREEN, flatColor = FLAT, pointColor = PINK_DARK, labelY = 1006f
            )

            // 折线②：咬合微动（上升紫 / 下降蓝）
            drawLineChart(
                c, RectF(100f, 1094f, W - 100f, 1314f),
                "咬合微动趋势（近 7 次）", 1068f, dates, micro,
                upColor = PURPLE, downColor = BLUE, flatColor = FLAT, pointColor = BLUE, labelY = 1352f
            )

            drawText(c, "长按图片可保存 · 牙夜静", 372f, 1408f, 26f, Typeface.DEFAULT, TEXT_SUB)

            // use closes the stream even if compress throws. The quality argument has no effect
            // for PNG.
            FileOutputStream(destFile).use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                it.flush()
            }
            // Frees the pixel memory once the file has been written.
            if (!bitmap.isRecycled) bitmap.recycle()
            true
        } catch (e: Exception) {
            Log.w("ShareCard", "渲染失败: ${e.message}")
            false
        }
    }

    /** 折线图：时间从左到右；段颜色由相邻两点大小决定（涨/跌/持平） */
    private fun drawLineChart(
        c: Canvas, rect: RectF, title: String, titleY: Float,
        dates: List<String>, valuesNewToOld: List<Int>,
        upColor: Int, downColor: Int, flatColor: Int,
        pointColor: Int, labelY: Float
    ) {
        // The title is drawn before the empty check, so an empty series still shows its title over
        // a blank area.
        drawText(c, title, 90f, titleY, 34f, Typeface.DEFAULT_BOLD, TEXT_MAIN)
        // Reversing puts the oldest value at the left and the newest at the right edge.
        val v = valuesNewToOld.reversed(); val lbl = dates.reversed()
        if (v.isEmpty()) return
        val left = rect.left; val right = rect.right; val top = rect.top; val bottom = rect.bottom
        // The maximum is clamped to 0, so when every value is 0 or below, yOf puts every point on
        // the baseline.
        val maxV = (v.maxOrNull() ?: 0).coerceAtLeast(0)
        // 24 px of margin is reserved: the baseline sits 12 px above the bottom, and the maximum
        // value lands 12 px below the top.
        val innerH = (bottom - top - 24f)
        // A single point gets stepX 0 and sits at rect.left.
        val stepX = if (v.size > 1) (right - left) / (v.size - 1) else 0f
        // Example: rect 748–968 with maxV 10 gives innerH 196, so a value of 5 maps to 956 − 98 =
        // 858.
        fun yOf(value: Int) = if (maxV <= 0) bottom - 12f else bottom - 12f - value.toFloat() / maxV * innerH
        val pts = v.mapIndexed { i, x -> Pair(left + i * stepX, yOf(x)) }

        // 彩色折线：每段按涨跌上色
        if (v.size >= 2) {
            val seg = Paint().apply { strokeWidth = 8f; isAntiAlias = true; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
            for (i in 0 until v.size - 1) {
                val a = pts[i]; val b = pts[i + 1]
                // Consecutive values are compared in time order: a rise uses upColor, a fall
                // downColor, and an equal pair flatColor.
                seg.color = when {
                    v[i + 1] < v[i] -> downColor
                    v[i + 1] > v[i] -> upColor
                    else -> flatColor
                }
                c.drawLine(a.first, a.second, b.first, b.second, seg)
            }
        }

        val dotPaint = Paint().apply { color = pointColor; isAntiAlias = true; style = Paint.Style.FILL }
        val ringPaint = Paint().apply { color = Color.WHITE; isAntiAlias = true; style = Paint.Style.STROKE; strokeWidth = 3f }
        // A white ring of radius 9 is drawn under a 7-px dot, leaving a light halo that separates
        // each point from the lines.
        for (p in pts) {
            c.drawCircle(p.first, p.second, 9f, ringPaint)
            c.drawCircle(p.first, p.second, 7f, dotPaint)
        }
        val lblPaint = paint(26f, Typeface.DEFAULT, TEXT_SUB)
        var prevLabel = ""
        // prevLabel changes only when a label is drawn. Empty strings are never drawn, so they do
        // not reset the duplicate check.
        for (i in pts.indices) {
            val x = pts[i].first
            val s = lbl[i]
            // 相邻相同的日期只标第一个，最后一个点总要标
            if (s.isNotEmpty() && (s != prevLabel || i == pts.lastIndex)) {
                // Labels are centred by an estimate of 13 px per character, about half a glyph
                // width at size 26.
                c.drawText(s, x - s.length * 13f, labelY, lblPaint); prevLabel = s
            }
        }
    }

    /**
     * Each call builds a fresh anti-aliased Paint, so callers never share paint state.
     */
    private fun paint(size: Float, typeface: Typeface, color: Int) =
        Paint().apply { textSize = size; this.typeface = typeface; this.color = color; isAntiAlias = true }

    private fun drawText(c: Canvas, text: String, x: Float, y: Float, size: Float, typeface: Typeface, color: Int) {
        c.drawText(text, x, y, paint(size, typeface, color))
    }

    /** 线性插值两色 */
    private fun lerpColor(a: Int, b: Int, t: Float): Int {
        // Each channel is interpolated on its own and truncated toward zero. Color.rgb makes the
        // result fully opaque, so any alpha in a or b is dropped.
        val red = Color.red(a) + ((Color.red(b) - Color.red(a)) * t).toInt()
        val green = Color.green(a) + ((Color.green(b) - Color.green(a)) * t).toInt()
        val blue = Color.blue(a) + ((Color.blue(b) - Color.blue(a)) * t).toInt()
        return Color.rgb(red, green, blue)
    }

    /** 生成分享图文件：放进 cacheDir/share_card_*.png */
    fun makeCardFile(context: Context): File {
        // This only builds the path; render creates the file when it writes. Names differ by
        // millisecond timestamp.
        return File(context.cacheDir, "share_card_${System.currentTimeMillis()}.png")
    }
}
