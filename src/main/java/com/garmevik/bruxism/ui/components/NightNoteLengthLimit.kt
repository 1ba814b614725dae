/*
 * An edit handler that drops any new text longer than NightNotesStore.MAX_LEN rather than trimming
 * it; text of exactly that length is kept.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.NightNotesStore

/** 输入超过 200 字时忽略这次修改。 */
internal class NightNoteLengthLimit(

    private val textState: MutableState<String>,

) : (String) -> Unit {

    override fun invoke(newText: String) {

        if (newText.length <= NightNotesStore.MAX_LEN) textState.value = newText

    }

}
