/*
 * A composable slot that shows the note's current character count against NightNotesStore.MAX_LEN
 * in small, muted text.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.garmevik.bruxism.NightNotesStore

/** 已输入字数 / 200。 */
internal class NightNoteLengthCounter(

    private val textState: MutableState<String>,

) : @Composable () -> Unit {

    @Composable

    override fun invoke() {

        // Reading textState.value here makes the counter recompose on every edit; length counts
        // UTF-16 chars.
        Text(text = "${textState.value.length}/${NightNotesStore.MAX_LEN}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)

    }

}
