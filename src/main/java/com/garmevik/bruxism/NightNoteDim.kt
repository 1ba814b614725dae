/*
 * Defines the six note dimensions for a night. Each pairs a stable string id with a Chinese label,
 * a prompt question and an icon taken from Material icons or NightNoteIcons.
 */
package com.garmevik.bruxism

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bed
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.StickyNote2
import androidx.compose.ui.graphics.vector.ImageVector

enum class NightNoteDim(
    val id: String,
    val label: String,
    val question: String,
    val icon: ImageVector,
) {
    DIET("diet", "饮食", "请填写您吃or喝了什么东东？", NightNoteIcons.Banana),
    EXERCISE("exercise", "运动", "请填写您做了什么有氧活动？", Icons.Default.DirectionsRun),
    MUSCLE("muscle", "肌肉", "面部和身体肌肉是否得到放松？", NightNoteIcons.CatStretch),
    SLEEP("sleep", "睡眠", "是否规律作息？", Icons.Default.Bed),
    MOOD("mood", "心情", "您的身心情感状况？", Icons.Default.Favorite),
    OTHER("other", "其他", "请备注内容", Icons.Default.StickyNote2);

    companion object {
        /**
         * Same order as the declarations; byId scans this list, so an unknown id gives null.
         */
        val ordered = listOf(DIET, EXERCISE, MUSCLE, SLEEP, MOOD, OTHER)
        fun byId(id: String): NightNoteDim? = ordered.find { it.id == id }
    }
}
