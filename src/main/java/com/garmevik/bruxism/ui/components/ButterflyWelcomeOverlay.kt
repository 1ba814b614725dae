/*
 * Draws a full-screen welcome animation in which two butterflies fly from the bottom corners to
 * spots just above a target, leaving fading dot trails, then land and fade out. One LaunchedEffect
 * runs three Animatables in sequence (flight, land, fade) and calls onFinished at the end, while
 * the Canvas reads their values on each frame. Each frame turns the root-space target into canvas
 * coordinates, builds two cubic paths, derives wing-flap scale and clocks, then draws both trails
 * before both butterflies. drawTrail and drawButterfly share one PathMeasure, and each sets its
 * own path before measuring.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.sin

// 全屏蝴蝶欢迎动效：两只蝴蝶从画布底部两角沿贝塞尔曲线飞向目标，沿途留下粒子尾迹，
// 着陆后继续扇动翅膀，最后与尾迹一起淡出。

private const val FLIGHT_MILLIS = 2400
/**
 * Phases run back to back, so the whole animation lasts 2400 + 300 + 300 = 3000 ms.
 */
private const val LAND_MILLIS = 300
private const val FADE_MILLIS = 300
private const val APPEAR_MILLIS = 800 // 蝴蝶出现时的渐显时长

/**
 * Particle i is due at i * 2400 / 40 = i * 60 ms, so the integer division here is exact.
 */
private const val PARTICLES_PER_BUTTERFLY = 40
/**
 * With one particle every 60 ms and a 300 ms life, about five particles are visible at once.
 */
private const val PARTICLE_LIFE_MILLIS = 300 // 粒子生命：年轻颗粒更亮（alpha 高）
/**
 * Radius takes three steps from (i + side) % 3: 1.2, 1.85 or 2.5 dp.
 */
private const val PARTICLE_R_MIN_DP = 1.2f
private const val PARTICLE_R_MAX_DP = 2.5f

private val PARTICLE_COLOR = Color(0xFF81D4FA)

// 蝴蝶轮廓来自 Noto Color Emoji 的彩色矢量分层（NotoButterfly），按层分别着色绘制。

// [BUTTERFLY_SIZE_DP] 蝴蝶边长；[FOLD_AXIS_RATIO] 折痕位于画布宽度的比例（居中）；
// [INK_HEIGHT_RATIO] 图案实际占画布高度的比例，用于计算落点高度。
private const val BUTTERFLY_SIZE_DP = 38f

// Noto 彩色分层的坐标范围为 0..128。

// 蝴蝶最大不透明度。
private const val BUTTERFLY_ALPHA = 0.8f

private const val FOLD_AXIS_RATIO = 0.5f
/**
 * Used in landY: 38 * 0.83 / 2 + 2 = 17.77 dp, which places the butterfly centre that far above
 * the target's top edge.
 */
private const val INK_HEIGHT_RATIO = 0.83f

// 扇翅频率（Hz）：飞行中较快，着陆后较缓。
private const val FLAP_HZ_FLYING = 4f
/**
 * The 2 Hz rate only drives the 300 ms landing phase, which is 0.6 of a cycle, because elapsed
 * stops advancing after landing.
 */
private const val FLAP_HZ_LANDED = 2f

/**
 * At 19 dp each side the centres are 38 dp apart, one butterfly width.
 */
private const val LAND_SIDE_OFFSET_DP = 19f // 落点相对目标中心的左右偏移
/**
 * wingScale therefore ranges from 0.35, nearly closed, to 1, fully open.
 */
private const val WING_SCALE_MIN = 0.35f // 翅膀横向缩放的下限

// 蝴蝶图案下缘与目标上缘之间的间距（dp）。
private const val LAND_ABOVE_GAP_DP = 2f

// 贝塞尔控制点（按画布宽高的比例）。
private val PATH_LEFT_C1 = Offset(0.75f, 0.7f)
private val PATH_LEFT_C2 = Offset(0.2f, 0.3f)

/**
 * Mirror of the left control points about the vertical centre: 1 - 0.75 = 0.25 and 1 - 0.2 = 0.8.
 */
private val PATH_RIGHT_C1 = Offset(0.25f, 0.7f)
private val PATH_RIGHT_C2 = Offset(0.8f, 0.3f)

/** 全屏覆盖的蝴蝶欢迎动效；[onFinished] 在飞行、着陆、淡出全部结束后调用。 */
@Composable
fun ButterflyWelcomeOverlay(
    targetInRoot: Offset, // 目标中心（根布局坐标）
    targetSize: Size,
    onFinished: () -> Unit,
) {
    // Stays Unspecified until the first layout pass, and the Canvas draws nothing until then.
    var startInRoot by remember { mutableStateOf(Offset.Unspecified) }
    // 飞行 0→1、着陆 0→1、之后渐隐 0→1。
    val flight = remember { Animatable(0f) }
    val land = remember { Animatable(0f) }
    val fadeOut = remember { Animatable(0f) }

    // Noto 彩色分层（按层固定颜色绘制）：在 Composition 中取一次，供各帧复用。
    val notoLayers = rememberNotoLayers()

    // The Unit key starts this once when the overlay enters composition. Each animateTo suspends
    // until it completes, so the phases never overlap.
    LaunchedEffect(Unit) {
        flight.animateTo(1f, tween(FLIGHT_MILLIS, easing = FastOutSlowInEasing))
        land.animateTo(1f, tween(LAND_MILLIS, easing = LinearEasing))
        fadeOut.animateTo(1f, tween(FADE_MILLIS, easing = LinearEasing))
        onFinished()
    }

    Box(Modifier
        .fillMaxSize()
        .testTag("ButterflyWelcomeOverlay")
        .onGloballyPositioned { startInRoot = it.positionInRoot() }) {
        Canvas(Modifier.fillMaxSize()) {
            val start = startInRoot
            if (start == Offset.Unspecified) return@Canvas
            // 目标在本画布坐标系中的位置
            val targetInCanvas = targetInRoot - start
            val w = size.width
            val h = size.height
            if (w <= 0f || h <= 0f) return@Canvas

            // 两只蝴蝶的着陆点：目标中心左右各偏移 LAND_SIDE_OFFSET_DP，图案下缘落在目标上缘之上。
            val halfOffset = LAND_SIDE_OFFSET_DP.dp.toPx()
            // Subtracts half the target height to reach its top edge, then the butterfly's half
            // ink height plus the gap.
            val landY = targetInCanvas.y - targetSize.height / 2f -
                (BUTTERFLY_SIZE_DP * INK_HEIGHT_RATIO / 2f + LAND_ABOVE_GAP_DP).dp.toPx()
            val land1 = Offset(targetInCanvas.x - halfOffset, landY)
            val land2 = Offset(targetInCanvas.x + halfOffset, landY)

            // 两条轨迹：分别从画布左下角、右下角出发，沿三次贝塞尔曲线飞到各自落点。
            val pathLeft = Path().apply {
                // The left path starts at the bottom-left corner and ends at land1, so its last
                // point is the landing spot.
                moveTo(0f, h)
                cubicTo(PATH_LEFT_C1.x * w, PATH_LEFT_C1.y * h, PATH_LEFT_C2.x * w, PATH_LEFT_C2.y * h, land1.x, land1.y)
            }
            val pathRight = Path().apply {
                moveTo(w, h)
                cubicTo(PATH_RIGHT_C1.x * w, PATH_RIGHT_C1.y * h, PATH_RIGHT_C2.x * w, PATH_RIGHT_C2.y * h, land2.x, land2.y)
            }

            // One PathMeasure is reused for both paths, and every helper calls setPath before
            // reading length or position.
            val pm = PathMeasure()
            val flightProgress = flight.value
            val landProgress = land.value
            val fade = fadeOut.value

            val butterflySize = BUTTERFLY_SIZE_DP.dp.toPx()

            // 扇翅计时：随动画推进，着陆结束后停住。
            val elapsed = when {
                // elapsed freezes at 2700 ms after landing, so the wings hold their last pose
                // during the fade.
                flightProgress < 1f -> FLIGHT_MILLIS * flightProgress
                landProgress < 1f -> FLIGHT_MILLIS + LAND_MILLIS * landProgress
                else -> (FLIGHT_MILLIS + LAND_MILLIS).toFloat()
            }
            // 尾迹与渐显计时：淡出阶段继续推进。
            val trailTime = when {
                // trailTime keeps running during the fade, reaching 3000 ms because LAND_MILLIS
                // equals FADE_MILLIS.
                flightProgress < 1f -> FLIGHT_MILLIS * flightProgress
                landProgress < 1f -> FLIGHT_MILLIS + LAND_MILLIS * landProgress
                else -> FLIGHT_MILLIS + LAND_MILLIS + LAND_MILLIS * fade
            }

            // 扇翅幅度（翅膀开合）：和时间关联，飞行快拍、着陆和缓。
            val hz = if (flightProgress < 1f) FLAP_HZ_FLYING else FLAP_HZ_LANDED
            // For example, 125 ms at 4 Hz gives an angle of π and a sine of 0. That makes
            // amplitude 0.5 and wingScale 0.35 + 0.5 * 0.65 = 0.675.
            val wingAngle = 2 * PI * hz * (elapsed / 1000f)
            val amplitude = 0.5f + 0.5f * sin(wingAngle).toFloat()
            val wingScale = WING_SCALE_MIN + amplitude * (1f - WING_SCALE_MIN)

            // Trails are drawn first so the butterflies paint over them.
            drawTrail(pm, trailTime, fade, pathLeft, side = 0)
            drawTrail(pm, trailTime, fade, pathRight, side = 1)
            drawButterfly(flightProgress, pm, trailTime, notoLayers, butterflySize, wingScale, fade, pathLeft, land1)
            drawButterfly(flightProgress, pm, trailTime, notoLayers, butterflySize, wingScale, fade, pathRight, land2)
        }
    }
}

/**
 * 沿路径等距排布的尾迹粒子：第 i 个粒子位于路径长度的 i/PARTICLES_PER_BUTTERFLY 处，
 * 从对应时刻起出现，并在 PARTICLE_LIFE_MILLIS 内淡出。
 */
private fun DrawScope.drawTrail(
    pm: PathMeasure,
    trailTime: Float,
    fade: Float,
    path: Path,
    side: Int,
) {
    pm.setPath(path, false)
    val len = pm.length
    if (len <= 0f) return

    for (i in 1..PARTICLES_PER_BUTTERFLY) {
        // For example, particle 10 appears at 600 ms. At trailTime 750 its age is 150 ms, so its
        // alpha is 0.5 before the fade factor.
        val age = trailTime - i * FLIGHT_MILLIS / PARTICLES_PER_BUTTERFLY
        if (age < 0f) continue
        // 越新的粒子越不透明。
        val alpha = (1f - age / PARTICLE_LIFE_MILLIS).coerceIn(0f, 1f) * (1f - fade)
        // Particles that are fully aged, or faded by the fade phase, are skipped.
        if (alpha <= 0.01f) continue
        val r = (PARTICLE_R_MIN_DP + ((i + side) % 3) * (PARTICLE_R_MAX_DP - PARTICLE_R_MIN_DP) / 2f).dp.toPx()
        // Placement uses arc-length fractions and timing uses linear time, while the butterfly
        // itself moves with eased progress.
        val t = i * len / PARTICLES_PER_BUTTERFLY
        val pos = pm.getPosition(t)
        drawCircle(PARTICLE_COLOR, radius = r, center = pos, alpha = alpha)
    }
}

/**
 * 单只蝴蝶：飞行中沿贝塞尔轨迹移动并朝行进方向旋转，着陆/渐隐段停在落点。
 */
private fun DrawScope.drawButterfly(
    flightProgress: Float,
    pm: PathMeasure,
    trailTime: Float,
    layers: List<NotoLayer>,
    sizePx: Float,
    wingScale: Float,
    fade: Float,
    path: Path,
    land: Offset,
) {
    val center: Offset
    val angleDeg: Float
    // In flight, position and heading come from the eased progress along the path length.
    if (flightProgress < 1f) {
        pm.setPath(path, false)
        val len = pm.length
        if (len <= 0f) return
        val t = len * flightProgress
        val tan = pm.getTangent(t)
        center = pm.getPosition(t)
        // Adding 90° keeps the glyph upright when moving straight up: a tangent of (0, -1) gives
        // -90 + 90 = 0.
        angleDeg = atan2(tan.y, tan.x) * 180f / PI.toFloat() + 90f
    } else {
        // After flight the butterfly sits exactly at its landing point with no rotation, which is
        // the same point as the path end.
        center = land
        angleDeg = 0f
    }

    // 前 APPEAR_MILLIS 内渐显，淡出阶段随 fade 消失。
    val appear = (trailTime / APPEAR_MILLIS).coerceIn(0f, 1f)
    val alpha = BUTTERFLY_ALPHA * appear * (1f - fade)

    drawNotoButterfly(layers, center, angleDeg, sizePx, wingScale, alpha)
}

// NotoButterfly 的路径字符串 -> 缓存的 Path（仅在 Composition 中取一次）

@Composable
private fun rememberNotoLayers(): List<NotoLayer> = remember {
    // Each path string is parsed once per composition and paired with its layer brush.
    NotoButterfly.layers.map { (pathData, brush) -> NotoLayer(PathParser().parsePathString(pathData).toPath(), brush) }
}

/**
 * Noto 彩色分层蝴蝶：局部坐标 128×128 → 变换到以 [center] 为中心、边长 [sizePx]、旋转 [angleDeg] 的正方形，
 * 折痕位于 (64,64)；[wingScale]（0→1）横向压缩各半边实现翅膀闭合/张开，
 * 各层以 [alpha] 绘制。
 */
private fun DrawScope.drawNotoButterfly(
    layers: List<NotoLayer>,
    center: Offset,
    angleDeg: Float,
    sizePx: Float,
    wingScale: Float,
    alpha: Float,
) {
    if (alpha <= 0.01f) return
    // The transforms apply in order: rotate about the centre, move to the square's top-left
    // corner, then scale viewbox units to pixels.
    drawContext.canvas.save()
    drawContext.transform.rotate(angleDeg, center)
    drawContext.transform.translate(center.x - sizePx / 2f, center.y - sizePx / 2f)
    val scale = sizePx / NotoButterfly.VIEWBOX
    drawContext.transform.scale(scale, scale, Offset.Zero)
    // 左右两半分别裁剪后以折痕 (64,64) 为轴横向缩放，模拟翅膀开合。
    drawContext.canvas.save()
    // The clip is in viewbox units. Scaling about x = 64 squeezes the left half toward the fold.
    drawContext.transform.clipRect(0f, 0f, 64f, NotoButterfly.VIEWBOX)
    drawContext.transform.scale(wingScale, 1f, Offset(64f, 64f))
    drawNotoLayers(layers, alpha)
    drawContext.canvas.restore()
    drawContext.canvas.save()
    // All layers are drawn again, and this clip keeps only the right half, mirrored in its squeeze
    // toward the fold.
    drawContext.transform.clipRect(64f, 0f, NotoButterfly.VIEWBOX, NotoButterfly.VIEWBOX)
    drawContext.transform.scale(wingScale, 1f, Offset(64f, 64f))
    drawNotoLayers(layers, alpha)
    drawContext.canvas.restore()
    // Restores the outer save so the rotation and scale do not leak into later drawing.
    drawContext.canvas.restore()
}

private fun DrawScope.drawNotoLayers(layers: List<NotoLayer>, alpha: Float) {
    // Each layer keeps its own brush and shares the caller's alpha.
    for (layer in layers) drawPath(layer.path, layer.brush, alpha = alpha)
}
