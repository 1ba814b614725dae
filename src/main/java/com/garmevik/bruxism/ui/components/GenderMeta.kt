/*
 * Maps the codes "male" and "female" to a display color and a short label; any other string gets
 * gray and an empty label.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.ui.graphics.Color

/** 性别的展示元信息（色值 + 短标签）。 */
object GenderMeta {
    const val MALE = "male"
    const val FEMALE = "female"
    val MALE_COLOR = Color(0xFF1E88E5)
    val FEMALE_COLOR = Color(0xFFEC407A)
    fun color(gender: String): Color = when (gender) {
        MALE -> MALE_COLOR; FEMALE -> FEMALE_COLOR; else -> Color.Gray
    }
    fun label(gender: String): String = when (gender) {
        MALE -> "男"; FEMALE -> "女"; else -> ""
    }
}
