/*
 * Label for the delete confirmation button, switching text while deletion runs.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * 删除账号弹窗确认按钮的文字
 */
@Composable
internal fun RowScope.DeleteAccountButtonLabel(deletingAccount: MutableState<Boolean>) {
    // Shows the in-progress text while the busy flag is true; both texts use the same red.
    Text(
        text = if (deletingAccount.value) "注销中…" else "确认注销",
        color = Color(0xFFE53935),
    )
}
