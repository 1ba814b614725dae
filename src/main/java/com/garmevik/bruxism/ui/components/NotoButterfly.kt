/*
 * Describes one picture as data: an ordered list of fourteen layers, each pairing a path-data
 * string with the brush that fills it. Ten layers use flat opaque colours and four use
 * NotoRadialGradient, each fed by one of the private stop tables above the object. Gradient
 * centres, radii and pivots are written in the same coordinates as the paths. Because the
 * gradients ignore the size they are asked for, a fill only lines up with its shape when both are
 * painted in that one shared space.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor

/**
 * Offset and colour pairs for the third layer's gradient, radius 28.69; offsets rise from 0 to 1
 * and every colour is opaque. Repeating a colour at two offsets makes a flat band. So the fill
 * stays 4BDAFF out to 0.51 × 28.69 ≈ 14.6 units from the centre, shifts to 00B7FF by 0.91 × 28.69
 * ≈ 26.1 units, and holds that to the rim. The shader clamps, so points past 28.69 also keep
 * 00B7FF.
 */
private val stops2 = listOf(
    0.00f to Color(0xFF4BDAFF),
    0.51f to Color(0xFF4BDAFF),
    0.57f to Color(0xFF3ED4FF),
    0.79f to Color(0xFF11BFFF),
    0.91f to Color(0xFF00B7FF),
    1.00f to Color(0xFF00B7FF),
)
/**
 * Same colour run as stops2, but the shift starts earlier; with the fourth layer's radius of 32.41
 * it runs from about 13.0 to 27.2 units.
 */
private val stops3 = listOf(
    0.00f to Color(0xFF4BDAFF),
    0.40f to Color(0xFF4BDAFF),
    0.47f to Color(0xFF3ED4FF),
    0.71f to Color(0xFF11BFFF),
    0.84f to Color(0xFF00B7FF),
    1.00f to Color(0xFF00B7FF),
)
/**
 * Starts from the deeper 11A3FC, flat to 0.10, then brightens to 4BDAFF at 0.52 and falls back to
 * 00B7FF by 0.91, so the light part is a ring rather than the centre. Offsets are measured before
 * the local transform, so on screen the ring follows the rotated, stretched shape.
 */
private val stops6 = listOf(
    0.00f to Color(0xFF11A3FC),
    0.10f to Color(0xFF11A3FC),
    0.52f to Color(0xFF4BDAFF),
    0.61f to Color(0xFF46D8FF),
    0.70f to Color(0xFF3AD2FF),
    0.79f to Color(0xFF25C8FF),
    0.89f to Color(0xFF07BAFF),
    0.91f to Color(0xFF00B7FF),
    1.00f to Color(0xFF00B7FF),
)
/**
 * A variant of stops6 with an extra step at 0.33 and an earlier finish at 0.83, used only by the
 * eighth layer.
 */
private val stops7 = listOf(
    0.00f to Color(0xFF11A3FC),
    0.10f to Color(0xFF11A3FC),
    0.33f to Color(0xFF2FC0FD),
    0.52f to Color(0xFF4BDAFF),
    0.59f to Color(0xFF46D8FF),
    0.66f to Color(0xFF3AD2FF),
    0.73f to Color(0xFF25C8FF),
    0.81f to Color(0xFF07BAFF),
    0.83f to Color(0xFF00B7FF),
    1.00f to Color(0xFF00B7FF),
)

/**
 * A singleton, so the layer list and its four gradient brushes, each caching its own shader, are
 * built once and shared by every caller.
 */
object NotoButterfly {
    // Side length of the square the path coordinates and gradient geometry are written in; a
    // drawing area of another size needs its target size divided by this value as the scale.
    const val VIEWBOX = 128f

    // Fourteen entries whose list order is the only stacking information kept, since nothing else
    // records which shape lies over which. One string may hold several subpaths, each opened by M
    // or m, that all take the same brush; the last entry gathers many small white subpaths this
    // way. Strings mix absolute upper-case and relative lower-case commands, and s commands reuse
    // the previous curve's control point. Moving or dropping one command therefore shifts or
    // reshapes everything after it in that string.
    val layers: List<Pair<String, Brush>> = listOf(
        "M70.48 40.1s-2.17-2.68-6.96-1.67c-5.09 1.07-5.92 4.04-5.92 4.04l3.23 9.12l7.93-.32l2.84-2.96z" to
            SolidColor(Color(0xFF676F74)),
        "M38.44 82.45s-3.58 6.51-2.39 14.5c.93 6.25 5.05 10.9 9.04 13.7c3.99 2.79 7.55 4.06 10.24 3.72c2.13-.27 6.92-2.93 10.24-9.31s4.92-12.1 4.92-12.1l6.65-1.33s5.19 7.18 8.91 10.24s7.98 5.45 12.5 4.79s7.98-4.65 11.04-11.44c3.06-6.78 1.86-12.1.93-15.03c-2.14-6.77-6.36-9.8-7.69-11.8c-1.33-1.99-34.19-3.63-34.19-3.63L38.45 82.45Z" to
            SolidColor(Color(0xFF404849)),
        "M41.35 93.14c1.1 5 4.56 3.97 6.34 6.08c1.77 2.11 1.1 3.63 1.1 3.63s3-.68 5.15.51c2.45 1.35 2.87 3.38 2.87 3.38s4.32-2.25 7.48-9.41c3.07-6.97 2.63-11.44 2.63-11.44l-.3-19.37L51.24 77l-7.77 6.25s-3.2 4.95-2.11 9.89Z" to
            NotoRadialGradient(
                centerX = 63.18f, centerY = 75.64f, radius = 28.69f, stops = stops2,
            ),
        "M77.26 82.16s2.87 8.28 7.35 12.93c3.28 3.4 8.25 7.12 10.96 6.44c2.7-.68.38-2.83 2.75-5.37c1.68-1.8 3.63-1.86 3.63-1.86s-1.31-3.65-.13-7.12c1.44-4.23 4.85-3.52 4.85-5.13c0-2.45-1.82-4.41-3.21-6.65c-1.75-2.84-7.69-7.61-7.69-7.61l-22.48-2.45z" to
            NotoRadialGradient(
                centerX = 76.74f, centerY = 75.11f, radius = 32.41f, stops = stops3,
            ),
        "M75.57 73.62s4.9 4.31 8.2 7.1s8.79 6.93 9.38 6.51s-6.06-5.49-9.46-8.53c-4.06-3.63-9.38-8.87-9.38-8.87l1.27 3.8Zm-10.31.26s-3.72 5.75-5.58 8.45c-1.36 1.98-6.59 9.89-6.08 10.22c.66.44 6-7.52 7.18-9.21s4.99-7.35 4.99-7.35z" to
            SolidColor(Color(0xFF07BAFF)),
        "M71.94 52.74s3.61-8.53 14.13-18.06c9.22-8.36 22.31-14.46 32.79-12.27c8.23 1.72 5.8 10.66 4.69 15.58c-1.41 6.24-7 9.83-7 9.83s3.44 11.3-5.16 19.54c-15.9 15.22-37.11 1.23-37.11 1.23l-9.71 2.83S46.26 88.87 31.4 83.83C20.03 79.98 19.97 69.7 19.97 69.7s-7.74-3.71-12.04-7.37c-6.42-5.47-6.43-16.18 2.19-19.5c7.85-3.03 22.54-3.46 31.48-.4c13.27 4.55 20.27 12.29 20.27 12.29l10.08-1.97Z" to
            SolidColor(Color(0xFF404849)),
        "M73.18 56.87s6.04-11.23 16.21-20.37c11.92-10.72 22.29-11 22.83-9.87c.36.75-.96 2.64-.96 4.85c0 3.2 1.6 5.04 1.6 5.04s-3.86 1.82-4.35 6.22c-.53 4.8 1.86 6.5 1.73 7.58c-.1.86-2.1.8-3.04 4.2c-.53 1.93.06 4.44-.19 5.01s-1.58.62-2.44 2.71s.07 3.46-1 4.97c-1.25 1.77-5.61 4.05-13.86 4.05c-5.97 0-10.24-1.94-11.31-1.88c-1.17.06-.61 1.13-.61 1.13l-5.5-2.23l.9-11.42Z" to
            NotoRadialGradient(
                centerX = 78.11f, centerY = 47.29f, radius = 31.83f, stops = stops6,
                transformDeg = 36.61f, transformPivotX = 91.396f, transformPivotY = 51.678f,
                transformScaleX = 1f, transformScaleY = 1.19f,
            ),
        "M60.49 57.62s-10.47-9.48-22.05-12.07c-14.4-3.22-24.96-.37-24.73 1.75c.18 1.61 2.28 2.3 3.14 4.54s0 3.62 1.93 5.12s3.67.76 5.63 3.73c1.85 2.8.68 4.69 2.38 6.19s2.65 1.2 3.98 2.87c.83 1.05.63 2.67 1.78 4.05c.96 1.15 1.78.37 3.33 2.32c.93 1.17.53 2.17 2.56 3.13s9.36.2 14.55-1.98c5.5-2.3 7.8-4.9 8.61-5.17s1.25.38.96 1.09c.83-.53 2.24-1.71 2.24-1.71l3.02-12.96l-7.33-.89Z" to
            NotoRadialGradient(
                centerX = 55.6f, centerY = 50.64f, radius = 37.62f, stops = stops7,
                transformDeg = 123.56f, transformPivotX = 57.403f, transformPivotY = 53.995f,
                transformScaleX = 1f, transformScaleY = 1.13f,
            ),
        "M74.17 57.32s9.69-5.74 12.85-8c4.55-3.25 9.65-7.75 10.45-10c.55-1.55.4-2.6.1-3.65s-1.55-1.85-1.7-2.2s.7-.95 1.65-.2s1.65 1.85 1.8 3.05s-.05 2.8-.05 2.8s2.45.2 4.3.4c1.34.15 4.5.5 4.5 1.15s-3.8.15-4.8.15s-4.4-.3-4.4-.3s-1.3 2-3.9 4.55c-1.16 1.14-4.55 4-4.55 4s4.55-.15 7.3.35s6.3 1.75 6.15 2.6s-4.7-1.35-8-1.45s-7.35 0-7.35 0s-4.45 2.8-5.9 3.75s-4.95 2.7-4.95 3.15s6.8 1.1 10.8 1.85s10.75 3.05 10.7 3.85s-8.6-1.75-12.75-2.3s-11.9-1.95-11.9-1.95zM32.1 46.02c-.75 0-1.65 1.65-1.38 3.23s1.19 2.77 1.19 2.77s-1.66.82-3.03 1.38c-1.45.59-2.7 1.65-2.44 2.04s2.04-.26 3.1-.66s3.36-1.45 3.36-1.45s1.6 1.42 3.63 2.57c1.85 1.06 4.62 2.11 4.62 2.11s-2.18 1.25-3.96 2.37s-5.85 4.31-5.47 4.68c.4.4 5.03-2.34 6.4-3.17c1.85-1.12 5.61-3.17 5.61-3.17s3.28.95 6.07 1.38c3.36.53 7.72.92 7.85 1.25s-5.21 3.96-8.64 6.07c-2.94 1.81-8.84 5.54-8.71 6.07s8.44-3.96 10.49-5.28s10.35-6.6 10.35-6.6l-.99-1.91s-12.53-1.78-16.42-2.84s-8.43-3.47-9.89-5.08c-2.57-2.84-1.32-5.8-1.71-5.8Z" to
            SolidColor(Color(0xFF0CA1FB)),
        "M80.06 10.02c-.92-.99-2.98-.01-4.28 1.6c-1.08 1.34-1.41 2.64-1.5 3.05c-1.5 1.66-4.21 5.09-5.66 9.56c-2.02 6.27-1.76 15.01-1.75 15.38l2.02-.07c0-.09-.26-8.77 1.65-14.69c1.34-4.15 3.94-7.39 5.3-8.89c.59-.13 1.93-.59 3.21-2.2c1.24-1.56 1.76-2.93 1-3.74ZM53.82 28.01c-2.88-3.78-8.67-6.99-10.3-7.84c-.25-.4-1.04-1.56-2.35-2.29c-1.6-.9-3.43-1.74-4.4-.42c-1.1 1.5 1.3 3.38 2.44 4.03c1.56.88 3.24.86 3.98.8c2.03 1.12 6.7 3.9 9.03 6.95c3.09 4.05 6.74 11.91 6.77 11.99l1.83-.85c-.15-.33-3.78-8.14-7-12.37" to
            SolidColor(Color(0xFF676F74)),
        "M71.94 52.74s.87-1.35 1.12-3.01s-.04-3.18-.04-3.18l-3.08 1.08s-1.16 1.81-4.08 2.39c-2.33.47-4.92-1-4.92-1l-3.4.78s.67 1.69 1.68 2.94c.86 1.06 2.45 1.94 2.45 1.94z" to
            SolidColor(Color(0xFF404849)),
        "M69.63 40.12c-1.75.61-2.09 3.37-1.22 5.54s2.43 3.16 3.88 2.81s2.37-2.34 1.42-5.18s-2.76-3.62-4.08-3.17m-11.36 2.09c-1.73.06-2.56 1.96-2.56 3.99s1.63 5.08 3.46 4.78s2.87-1.93 2.48-4.66s-1.54-4.17-3.37-4.11Zm7.58 9.24c-3.55.51-6.13 2.88-6.6 4.83c-.48 1.94-.15 4.63 1.13 6.99s2.45 3.14 2.45 3.14s1.22 8.13 2.21 13.22s2.79 11.96 4.57 16.2s8.77 3.26 9.03-1.45s-.12-9.74-1.2-16.64c-1.15-7.31-2.61-13.66-2.61-13.66s.78-1.64.86-4.36c.06-2.31-.47-6.23-2.81-7.59c-2.02-1.17-4.68-1.02-7.04-.68Z" to
            SolidColor(Color(0xFF2F2F2F)),
        "M63.25 68.95s3.55.26 6.41-.22c3.52-.59 5.77-1.89 5.77-1.89s.52 2.24.81 3.82s.66 3.88.66 3.88s-1.95 1.54-5.87 2.17c-3.48.57-6.47.36-6.47.36s-.47-2.72-.7-4.15c-.26-1.64-.61-3.98-.61-3.98Zm3.64 18.61s2.92.93 6.09.29c3.04-.61 5.45-2.2 5.45-2.2s.77 6.39.6 9.63s-.74 8.93-3.35 9.25s-5.27-5.55-6.32-8.38c-.8-2.17-2.47-8.6-2.47-8.6Z" to
            SolidColor(Color(0xFF404849)),
        "M11.63 51.36c-1.51 0-2.82 1.01-2.76 2.72c.06 1.99 1.39 2.96 2.84 2.92s2.65-1.27 2.65-2.77s-.9-2.87-2.73-2.87m9.03 9.97c-1.07.04-2.01.71-2.03 2.11c-.02 1.13.88 2.17 2.06 2.19s2.01-1.03 2.03-2.16c.01-.86-.72-2.18-2.06-2.14m6.21 9.26c-1.18.04-2.21.94-2.35 2.17c-.12 1.13.67 2.4 2.23 2.35s2.42-1.48 2.39-2.44s-1.04-2.12-2.27-2.08m4.82 6.02c-.81.03-1.75.59-1.71 1.83c.04 1.07.65 1.76 1.56 1.78c1.13.02 1.79-1.03 1.76-1.94s-.81-1.69-1.61-1.67m83.18-44.53c-1.37 1.31-.77 3.05.34 3.97c.88.72 2.61.83 3.54-.28c.73-.87.72-2.66-.44-3.64c-.99-.84-2.45-.99-3.44-.05m-3.86 11.84c-.78.83-.35 2.48.58 3.1s2.32.35 2.89-.36s.68-2.28-.69-3.04c-.78-.43-1.95-.58-2.78.31Zm-.8 11.74c-.77 1.03-.61 2.71.43 3.37s2.38.62 3.1-.37s.57-2.28-.48-3.15s-2.44-.67-3.06.15Zm-2.93 7.35c-.47.76.12 2.15 1.1 2.49c1.58.54 2.46-.35 2.59-1.37s-.55-2.02-1.74-2.15s-1.55.37-1.95 1.03m-3.73 25.75c-.37 1.19.39 2.57 1.84 2.91c1.34.31 2.63-.6 2.64-2.19c.01-1.18-.74-2.38-2.28-2.44c-1.35-.05-1.93.86-2.2 1.71Zm.25 7.53c-1.14-1.11-2.71-.96-3.69.02c-.79.79-.84 2.49.27 3.53s2.65.99 3.59.04s.94-2.49-.17-3.58Zm-60.36 4.64c-1.53.1-1.93 1.54-1.87 2.37c.09 1.23 1.41 2.26 2.48 2.07c1.83-.32 1.930-2.01 1.81-2.77s-.93-1.76-2.41-1.66Zm7.01 6.02c-1.17.13-2.07.99-2.08 2.27s1.1 2.22 2.33 2.23s2.26-1.25 2.18-2.43s-1.15-2.22-2.42-2.07Z" to
            SolidColor(Color(0xFFFFFFFF)),
    )
}
