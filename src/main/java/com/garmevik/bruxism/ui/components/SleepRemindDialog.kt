/*
 * Shows a Compose dialog that edits a SleepReminder.Setting. The chosen days, hour and minute live
 * in local state seeded from current, and none of it reaches the caller except through doSave.
 * Weekday chips edit the day set, and a scrolling list of 48 half-hour slots sets the time. Save
 * calls doSave(true), which first rejects an empty day set. The clear button calls doSave(false).
 * Each doSave that passes the check calls onSave, shows a toast and then onDismiss, while Cancel
 * and tapping outside only call onDismiss.
 */
package com.garmevik.bruxism.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.garmevik.bruxism.R
import com.garmevik.bruxism.SleepReminder

/**
 * 睡眠提醒设置对话框：按星期多选提醒日期，并以 30 分钟为间隔选择提醒时间（24 小时制）。
 * - 时间列表分钟只有 0 与 30，小时 0~23；
 * - Android 13+ 开启提醒时若未获通知权限则动态申请。
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun SleepRemindDialog(
    current: SleepReminder.Setting,
    onSave: (SleepReminder.Setting) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // remember has no keys, so if current changes while the dialog stays shown, these edits are
    // not reset to the new values.
    var selDays by remember { mutableStateOf(current.days) }
    var selHour by remember { mutableStateOf(current.hour) }
    // Rounds the minute down to a slot value so the highlight matches a list row: 45 becomes 30
    // and 29 becomes 0.
    var selMinute by remember { mutableStateOf(if (current.minute >= 30) 30 else 0) }

    // The chip at index idx stands for day idx + 1, so Monday is 1 and Sunday is 7, the same
    // numbers the select-all chip fills in.
    val dayNames = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
    // Slot i becomes the pair (i / 2, (i % 2) * 30): i = 0 gives 00:00, i = 1 gives 00:30 and i =
    // 47 gives 23:30.
    val slots = remember {
        (0 until 48).map { i -> i / 2 to (i % 2) * 30 }
    }// 小时:分钟
    // 让当前选中的时间出现在列表靠上的位置
    val startIdx = ((current.hour * 2 + if (current.minute >= 30) 1 else 0).coerceIn(0, 47) - 3).coerceAtLeast(0)
    // For 22:45, the index is 22 * 2 + 1 = 45, and 45 - 3 = 42, so the list opens at 21:00 with
    // the chosen slot three rows below the top. For 01:00, 2 - 3 = -1 is raised to 0. The index is
    // only the starting position.
    val listState = rememberLazyListState(startIdx)

    // The result is ignored, and onSave has already run before the launch, so a denial does not
    // undo the saved setting.
    val notifyPermLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { /* 结果不作处理 */ }

    fun doSave(enabled: Boolean) {
        // The non-empty check applies only when turning the reminder on, so clearing works even
        // with no days selected.
        if (enabled && selDays.isEmpty()) {
            Toast.makeText(context, "请至少选择一天", Toast.LENGTH_SHORT).show()
            return
        }
        // When disabling, the days stored are the old ones from current and the edited day set is
        // dropped. The hour and minute are the edited values in both cases.
        val s = SleepReminder.Setting(enabled, if (enabled) selDays else current.days,
            selHour, selMinute)
        onSave(s)
        if (enabled) {
            // Asks for the notification permission only on Android 13 or later, and only when it
            // is not yet granted. The request does not block, so the toast below appears right
            // away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) notifyPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            // If the text is blank, the toast leaves out the next trigger time.
            val text = SleepReminder.nextTriggerText(context)
            Toast.makeText(
                context,
                if (text.isBlank()) "睡眠提醒已开启" else "睡眠提醒已开启，下次：$text",
                Toast.LENGTH_LONG,
            ).show()
        } else Toast.makeText(context, "睡眠提醒已关闭", Toast.LENGTH_SHORT).show()
        // Reached on every path except the empty-days return, which keeps the dialog open so the
        // user can pick a day.
        onDismiss()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { doSave(true) }) {
                Text(stringResource(R.string.sr_remind_save))
            }
        },
        dismissButton = {
            Row {
                // The clear button is shown only when the reminder passed in is already enabled.
                if (current.enabled) {
                    TextButton(onClick = { doSave(false) }) {
                        Text(stringResource(R.string.sr_remind_clear))
                    }
                }
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.cancel))
                }
            }
        },
        title = { Text(stringResource(R.string.sr_remind_title)) },
        text = {
            Column {
                // 提醒日期：按星期多选
                Text(
                    "提醒日期（可多选）",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(6.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Tapping a day chip toggles that day by building a new set, so the state
                    // change triggers recomposition. The select-all chip after the loop always
                    // selects all seven days and never clears them.
                    dayNames.forEachIndexed { idx, name ->
                        val day = idx + 1
                        FilterChip(
                            selected = selDays.contains(day),
                            onClick = {
                                selDays = if (selDays.contains(day)) selDays - day else selDays + day
                            },
                            label = { Text(name) },
                        )
                    }
                    // 全选
                    FilterChip(
                        selected = selDays.size == 7,
                        onClick = { selDays = (1..7).toSet() },
                        label = { Text("全选") },
                    )
                }

                Spacer(Modifier.height(14.dp))
                // 提醒时间：24 小时制，30 分钟间隔
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "提醒时间（24 小时制）",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                    // The weighted spacer pushes the current time text to the right edge of the
                    // row.
                    Spacer(Modifier.weight(1f))
                    Text(
                        String.format("%02d:%02d", selHour, selMinute),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.height(6.dp))
                // The fixed 190dp height keeps the 48 rows scrolling inside the dialog instead of
                // making it taller.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(190.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
                        ),
                    state = listState,
                ) {
                    // Because the minute is always 0 or 30, at most one row matches both values
                    // and is highlighted.
                    items(slots) { (h, m) ->
                        val selected = h == selHour && m == selMinute
                        Text(
                            String.format("%02d:%02d", h, m),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Tapping a row only changes local state; nothing is saved
                                    // until doSave runs.
                                    selHour = h
                                    selMinute = m
                                }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            color = if (selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }

                Spacer(Modifier.height(8.dp))
                Text(
                    "到点后系统弹出通知并播放提醒音效；App 未开启也能触发（请允许牙夜静后台运行与通知权限）",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
            }
        }
    )
}
