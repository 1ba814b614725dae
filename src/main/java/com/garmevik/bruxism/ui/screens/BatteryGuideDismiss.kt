/*
 * Unconditionally clears the guide flag when the dialog is dismissed.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 后台与保活指引弹窗的关闭回调
 */
internal fun BatteryGuideDismiss(showBatteryGuide: MutableState<Boolean>) {
    showBatteryGuide.value = false
}
