/*
 * Draws the gender symbol tinted with GenderMeta's colour. Any value other than FEMALE, including
 * an empty string, uses the male drawable. The label doubles as the content description.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.garmevik.bruxism.R

/** 性别符号（♂ / ♀），按 [GenderMeta] 着色。 */
@Composable
fun GenderSymbol(gender: String, size: Dp) {
    Image(
        painter = painterResource(if (gender == GenderMeta.FEMALE) R.drawable.ic_gender_female else R.drawable.ic_gender_male),
        contentDescription = GenderMeta.label(gender),
        modifier = Modifier.size(size),
        colorFilter = ColorFilter.tint(GenderMeta.color(gender)),
    )
}
