/*
 * Adapts a Boolean callback onto the dialog's saving state by forwarding each value it receives to
 * setFullImageDialogSaving.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class FullImageDialogOnSaveCallback(
    private val saving: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        setFullImageDialogSaving(saving = saving, value = value)
    }
}
