/*
 * Renders the "later" text button that closes the battery guide by setting the shared flag to
 * false.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * 后台与保活指引弹窗的按钮
 */
@Composable
internal fun BatteryGuideCloseButtonContent(showBatteryGuide: MutableState<Boolean>) {
    // The click lambda is remembered per state object, so recompositions reuse the same instance.
    TextButton(
        onClick = remember(showBatteryGuide) { { showBatteryGuide.value = false } },
        content = { Text("稍后再说") },
    )
}
