/*
 * Binds one night key, so callers only pass a dimension id and the text for setNightNote.
 */
package com.garmevik.bruxism.ui.screens

import com.garmevik.bruxism.BruxismViewModel

// 寫入今晚指定維度的筆記
internal class SetNightNoteAction(
    private val viewModel: BruxismViewModel, private val tonightKey: String,
) : (String, String) -> Unit {
    override fun invoke(dimId: String, text: String) {
        viewModel.setNightNote(tonightKey, dimId, text)
    }
}
