/*
 * Builds custom 24dp vector icons for Compose, each created once on first read and then reused.
 * Banana and the cat are parsed from SVG-style path strings, while the wheat is built point by
 * point with PathBuilder. All of them draw in black in a 24×24 viewport, so one unit equals one dp
 * at default size.
 */
package com.garmevik.bruxism

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

object NightNoteIcons {
    /**
     * SVG path data in viewport units; the cat outline is one closed shape ending in Z, split into
     * string pieces only to keep lines short.
     */
    private const val CAT_BODY_PATH =
        "M2.6 20.6C3.6 20.85 6 20.85 7.2 20.5C8.6 19.9 10.3 19 11.2 18.2C13.8 16.8 16.2 15.4 17.8 13.6" +
            "C18 16.6 18 19 18 20.6C19.4 20.85 20.9 20.85 21.6 20.5C21.6 17.8 21.3 15 21 12.4" +
            "C20.8 10.2 20.2 8.6 19.4 7.6C16.2 4.2 13.2 4.4 11.8 7.8C11.4 8.9 11 9.4 10.6 9.6" +
            "L11.4 6L7.4 9.6L3.4 5.8L3 9.6C2.4 10.6 2.4 12.4 2.6 14C2.8 15.4 3.4 16.3 4.6 16.6" +
            "C6.2 16.9 7.8 16.4 9 15.6C9.9 15 10.4 14.4 10.6 13.8C10.8 15.2 10.9 16 10.8 16.6" +
            "C9 17.8 3.4 19.4 2.6 20.6Z"
    /**
     * Open curve with no Z, drawn as its own stroke beside the body.
     */
    private const val CAT_TAIL_PATH = "M19.6 8.4C20.7 6.4 21.1 5 20.7 4"
    private const val BANANA_PATH =
        "M20 6V4a1 1 0 0 0-1-1h-2a1 1 0 0 0-1 1v2a9.09 9.09 0 0 1-4 8.08c-2 1.31-5 1.57-7 1.59" +
            "a2 2 0 0 0-2 2a2 2 0 0 0 1.16 1.81c2.69 1.2 9.46 3.44 14.35-1.66C23 13.08 20 6 20 6"

    val Banana: ImageVector by lazy {
        ImageVector.Builder(
            name = "NightNoteBanana",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // Stroke only, with no fill; round caps and joins soften the ends of the 2-unit line.
            addPath(
                pathData = androidx.compose.ui.graphics.vector.PathParser().parsePathString(BANANA_PATH).toNodes(),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }.build()
    }

    val CatStretch: ImageVector by lazy {
        ImageVector.Builder(
            name = "NightNoteCatStretch",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            addPath(
                pathData = androidx.compose.ui.graphics.vector.PathParser().parsePathString(CAT_BODY_PATH).toNodes(),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.3f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // The tail is a single curve with no corners, so no line join is set.
            addPath(
                pathData = androidx.compose.ui.graphics.vector.PathParser().parsePathString(CAT_TAIL_PATH).toNodes(),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2.3f,
                strokeLineCap = StrokeCap.Round,
            )
        }.build()
    }

    /**
     * Built from explicit coordinates rather than a path string, with named sub-paths for the
     * stalk and the grains.
     */
    val Wheat: ImageVector by lazy {
        ImageVector.Builder(
            name = "NightNoteWheat",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // Vertical stalk along x=12 from y 21.6 up to 8.4; the top grain spans 8.9 to 3.3, so
            // the stalk tip reaches 0.5 units into it.
            addPath(
                pathData = PathBuilder().apply {
                    moveTo(12f, 21.6f)
                    lineTo(12f, 8.4f)
                }.nodes,
                name = "stalk",
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
            )
            // Grains are filled, not stroked; each is a closed lens made of two quadratic curves
            // between the same endpoints.
            addPath(
                pathData = PathBuilder().apply {
                    // The right grain runs on a 45° diagonal from (12.6,17.4) to (17.55,12.45).
                    // Its control points sit 3.536 and 1.414 units from the start with the axes
                    // swapped, so the two curves bulge to opposite sides. Right grains repeat 3.6
                    // units higher each time (17.4, 13.8, 10.2).
                    moveTo(12.6f, 17.4f)
                    quadTo(16.136f, 15.986f, 17.55f, 12.45f)
                    quadTo(14.014f, 13.864f, 12.6f, 17.4f)
                    close()
                    moveTo(12.6f, 13.8f)
                    quadTo(16.136f, 12.386f, 17.55f, 8.85f)
                    quadTo(14.014f, 10.264f, 12.6f, 13.8f)
                    close()
                    moveTo(12.6f, 10.2f)
                    quadTo(16.136f, 8.786f, 17.55f, 5.25f)
                    quadTo(14.014f, 6.664f, 12.6f, 10.2f)
                    close()
                    // Left grains mirror the right ones about x=12: 12.6 becomes 11.4, 16.136
                    // becomes 7.864 and 17.55 becomes 6.45, with y unchanged.
                    moveTo(11.4f, 17.4f)
                    quadTo(7.864f, 15.986f, 6.45f, 12.45f)
                    quadTo(9.986f, 13.864f, 11.4f, 17.4f)
                    close()
                    moveTo(11.4f, 13.8f)
                    quadTo(7.864f, 12.386f, 6.45f, 8.85f)
                    quadTo(9.986f, 10.264f, 11.4f, 13.8f)
                    close()
                    moveTo(11.4f, 10.2f)
                    quadTo(7.864f, 8.786f, 6.45f, 5.25f)
                    quadTo(9.986f, 6.664f, 11.4f, 10.2f)
                    close()
                    // The top grain is a vertical lens centred on x=12 from y 8.9 up to 3.3, with
                    // control points 1.7 units on either side.
                    moveTo(12f, 8.9f)
                    quadTo(13.7f, 6.1f, 12f, 3.3f)
                    quadTo(10.3f, 6.1f, 12f, 8.9f)
                    close()
                }.nodes,
                name = "grains",
                fill = SolidColor(Color.Black),
            )
        }.build()
    }
}
