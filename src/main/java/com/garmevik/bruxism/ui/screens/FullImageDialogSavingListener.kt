/*
 * Forwards each Boolean it receives to setFullImageDialogSaving; fullImageDialogSaveToGallery
 * hands an instance to saveToGallery as its onSavingChanged listener.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class FullImageDialogSavingListener(
    private val saving: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        setFullImageDialogSaving(saving = saving, value = value)
    }
}
