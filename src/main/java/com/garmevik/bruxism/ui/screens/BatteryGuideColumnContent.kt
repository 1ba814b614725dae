/*
 * Builds the body of the background-running guide card: a title, manufacturer-style settings steps
 * in small muted text, and a full-width confirm button. The only link to other code is the shared
 * `showBatteryGuide` flag, which the confirm button writes.
 */
package com.garmevik.bruxism.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 后台运行指引卡片的内容
 */
@Composable
internal fun ColumnScope.BatteryGuideColumnContent(showBatteryGuide: MutableState<Boolean>) {
    // The receiver only limits where this can be called; the content lays itself out inside its
    // own padded, top-aligned Column.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "整夜录音与后台运行",
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(4.dp))
        // The steps are joined by newline characters, so they show as three lines: the reason, the
        // menu path, and a note that entry points vary by phone.
        Text(
            "为保证整夜录音与睡眠提醒不被系统中断，需要允许牙夜静自启动和后台运行：\n" +
                "进入「耗电详情」→「启动管理」→ 关闭「自动管理」→ 打开「允许自启动」「允许后台活动」\n" +
                "（不同手机入口位置略有差异：应用详情 → 耗电/电池/省电策略 → 启动管理）",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        // The extra gap separates the instructions from the action button.
        Spacer(Modifier.height(8.dp))
        // Unlike the dialog's other handlers, this sets the flag to true, so the guide is shown
        // rather than cleared.
        OutlinedButton(
            onClick = remember(showBatteryGuide) { { showBatteryGuide.value = true } },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("我已了解，去设置")
        }
    }
}
