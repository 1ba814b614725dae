/*
 * Sets the shared pending mobile-upload flag to false without starting any upload, unlike
 * AutoUploadAfterRecordingAction.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

internal class HidePendingMobileUploadAction(private val pendingMobileUpload: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pendingMobileUpload.value = false
    }
}
