/*
 * Wraps an Android RadialGradient as a Compose ShaderBrush, with an optional affine local matrix
 * built once at construction. The shader is created on first use and returned for every later
 * size. Its geometry therefore stays in fixed coordinates and never follows the size Compose
 * passes in.
 */
package com.garmevik.bruxism.ui.components

import android.graphics.Matrix
import android.graphics.RadialGradient
import android.graphics.Shader
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.toArgb
import kotlin.math.cos
import kotlin.math.sin

/** 径向渐变 + 可选局部变换（scale → 绕 pivot 旋转）。 */
class NotoRadialGradient(
    private val centerX: Float,
    private val centerY: Float,
    private val radius: Float,
    private val stops: List<Pair<Float, Color>>,
    private val transformDeg: Float = 0f,
    private val transformPivotX: Float = 0f,
    private val transformPivotY: Float = 0f,
    private val transformScaleX: Float = 1f,
    private val transformScaleY: Float = 1f,
) : ShaderBrush() {

    /**
     * Null for no rotation and unit scale, so no local matrix is set; a pivot alone would give tx
     * = ty = 0 anyway.
     */
    private val localMatrix: Matrix? = run {
        if (transformDeg == 0f && transformScaleX == 1f && transformScaleY == 1f) {
            null
        } else {
            val rad = Math.toRadians(transformDeg.toDouble())
            val c = cos(rad).toFloat()
            val s = sin(rad).toFloat()
            val sx = transformScaleX
            val sy = transformScaleY
            // Translation of a rotation about the pivot; the scale does not enter it
            val tx = transformPivotX - c * transformPivotX + s * transformPivotY
            // Example: 36.61° about (91.396, 51.678) gives c ≈ 0.8027, s ≈ 0.5964, tx ≈ 48.85, ty
            // ≈ −44.31.
            val ty = transformPivotY - s * transformPivotX - c * transformPivotY
            Matrix().apply {
                setValues(floatArrayOf(
                    sx * c, -sy * s, tx,
                    sx * s,  sy * c, ty,
                    0f, 0f, 1f,
                ))
            }
        }
    }

    /**
     * Colours and offsets come from one list, so their arrays always match in length; Android
     * still rejects fewer than two stops or a non-positive radius.
     */
    private val shader by lazy {
        val colors = stops.map { it.second.toArgb() }.toIntArray()
        val positions = stops.map { it.first }.toFloatArray()
        RadialGradient(
            centerX, centerY, radius,
            colors, positions,
            Shader.TileMode.CLAMP,
        ).also { s -> localMatrix?.let { s.setLocalMatrix(it) } }
    }

    override fun createShader(size: Size): Shader = shader
}
