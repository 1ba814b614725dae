package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

/** 打开性别选择 */
internal fun openGenderPicker(showGenderPicker: MutableState<Boolean>): () -> Unit = {
    showGenderPicker.value = true
}
