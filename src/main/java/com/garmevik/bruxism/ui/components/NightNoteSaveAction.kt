/*
 * A no-argument callback that reads textState when invoked, so onSave gets the latest text.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.runtime.MutableState

/** 保存：把当前输入的文本交给 onSave。 */
internal class NightNoteSaveAction(

    private val onSave: (String) -> Unit,

    private val textState: MutableState<String>,

) : () -> Unit {

    override fun invoke() {

        onSave(textState.value)

    }

}
