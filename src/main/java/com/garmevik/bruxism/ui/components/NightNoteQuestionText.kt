/*
 * A composable slot that shows the given dimension's question in 13sp text, using the scheme's
 * onSurfaceVariant color.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.garmevik.bruxism.NightNoteDim

/** 显示该维度的问题文案。 */
internal class NightNoteQuestionText(

    private val dim: NightNoteDim,

) : @Composable () -> Unit {

    @Composable

    override fun invoke() {

        Text(dim.question, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)

    }

}
