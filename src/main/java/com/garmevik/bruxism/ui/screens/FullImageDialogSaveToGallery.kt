package com.garmevik.bruxism.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

/** 权限回调中启动的协程体：把图片保存到相册。 */
internal suspend fun fullImageDialogSaveToGallery(
    url: String,
    context: Context,
    saving: MutableState<Boolean>,
) {
    // Saving-state changes reported by saveToGallery reach the dialog through
    // FullImageDialogSavingListener.
    saveToGallery(
        url = url,
        context = context,
        onSavingChanged = FullImageDialogSavingListener(saving),
    )
}
