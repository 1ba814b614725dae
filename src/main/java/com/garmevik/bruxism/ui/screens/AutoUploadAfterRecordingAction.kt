/*
 * Clears the shared pending mobile-upload flag first, then asks the view model to run its
 * after-recording upload using the captured context.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.BruxismViewModel

internal class AutoUploadAfterRecordingAction(private val viewModel: BruxismViewModel, private val context: android.content.Context, private val pendingMobileUpload: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pendingMobileUpload.value = false
        // 手动触发上传
        viewModel.autoUploadAfterRecording(context)
    }
}
