/*
 * Shows one night's notes as a wrapping row of icons, one for each dimension that has text plus a
 * trailing add icon, and runs a small dialog flow for viewing, choosing and editing those notes.
 * NightNoteIconsRow only reports taps through onPick. NightNotesSection holds three state values
 * (picking, editingId and viewingId) and turns each tap into one of them. The add tap opens the
 * pick dialog, and choosing a dimension there opens the edit dialog; a dimension tap opens the
 * view dialog, whose Edit button switches to the edit dialog. Only the edit dialog writes, through
 * the caller's onSave; the notes map is only read here.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmevik.bruxism.NightNoteDim
import com.garmevik.bruxism.NightNotesStore

/**
 * 备注图标栏（紧凑版）：
 *  - 有备注的维度 → 该维度的 icon 按钮（点击 = onPick(dim.id)）
 *  - 末尾永远有一个 + 图标按钮（点击 = onPick(NIGHT_NOTE_PICK_ADD)）
 *  - 一行装不下时自动换行（FlowRow）
 *
 * compact = true：图标 20dp、触屏区 30dp、间距 2dp，最宽 128dp，每行最多 4 个。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NightNoteIconsRow(
    dateKey: String,
    notes: Map<String, Map<String, String>>,
    onPick: (String) -> Unit,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    // The outer map is keyed by dateKey and the inner map by dimension id; a date with no entry
    // gives an empty map, so only the add icon is drawn.
    val existing = notes[dateKey].orEmpty()
    // In both modes the add icon is drawn slightly larger than the dimension icons (22 vs 20, 26
    // vs 22) but shares the same touch size.
    val iconSize = if (compact) 20.dp else 22.dp
    val addIconSize = if (compact) 22.dp else 26.dp
    val touchSize = if (compact) 30.dp else 40.dp
    val gap = if (compact) 2.dp else 6.dp
    // In compact mode four 30dp targets with three 2dp gaps take 4*30 + 3*2 = 126dp, which fits
    // the 128dp cap. Otherwise width is unbounded and rows are unlimited, so wrapping depends only
    // on the space the parent gives.
    FlowRow(
        modifier = modifier.widthIn(max = if (compact) 128.dp else Dp.Unspecified),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalArrangement = Arrangement.spacedBy(gap),
        maxItemsInEachRow = if (compact) 4 else Int.MAX_VALUE,
    ) {
        // Icons follow NightNoteDim.ordered, not the map's key order, so keys in the map that are
        // not in that list are never shown.
        for (dim in NightNoteDim.ordered) {
            val text = existing[dim.id]
            // Null and empty text are skipped, but whitespace-only text still counts and gets an
            // icon.
            if (text.isNullOrEmpty()) continue
            // remember：避免不必要的重组（点击 lambda 在 onPick/dim 不变时稳定）
            val click = remember(onPick, dim) { { onPick(dim.id) } }
            // The primary tint marks recorded dimensions; the add button below uses
            // onSurfaceVariant so it stands apart.
            NightNoteIconButton(
                icon = dim.icon,
                desc = "查看「${dim.label}」备注",
                iconSize = iconSize,
                touchSize = touchSize,
                tint = MaterialTheme.colorScheme.primary,
                onClick = click,
            )
        }
        // The add button is drawn unconditionally as the last item, even when every dimension
        // already has text.
        NightNoteIconButton(
            icon = Icons.Default.Add,
            desc = "添加事件",
            iconSize = addIconSize,
            touchSize = touchSize,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            onClick = remember(onPick) { { onPick(NIGHT_NOTE_PICK_ADD) } },
        )
    }
}

/**
 * Draws a circular tap target of touchSize with the icon centred in it. Clipping before clickable
 * keeps the ripple inside the circle.
 */
@Composable
private fun NightNoteIconButton(
    icon: ImageVector,
    desc: String,
    iconSize: Dp,
    touchSize: Dp,
    tint: Color,
    onClick: () -> Unit,
) {
    // The Box sets the touch area (touchSize), which is larger than the drawn icon (iconSize).
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(touchSize)
            .clip(CircleShape)
            .clickable(onClick = onClick),
    ) {
        Icon(
            icon,
            contentDescription = desc,
            modifier = Modifier.size(iconSize),
            tint = tint,
        )
    }
}

/**
 * 一体化的"图标栏 + 对话框"，调用方不用自己管理对话框开关。
 *
 *  - compact：传给图标栏做尺寸切换
 *  - 没备注的维度 → 图标不显示
 *  - 点 + → 选维度对话框 → 选一个 → 编辑该维度文字
 *  - 点已有图标 → 查看对话框（可切到编辑对话框）
 */
@Composable
fun NightNotesSection(
    dateKey: String,
    notes: Map<String, Map<String, String>>,
    onSave: (String, String) -> Unit,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    // This is the same per-date lookup the icon row does; here it prefills the edit dialog, feeds
    // the view dialog and sets the recorded marks in the pick dialog.
    val existing = notes[dateKey].orEmpty()
    // picking = 选维度对话框是否打开；editingId / viewingId = 正在编辑 / 查看的维度ID，null = 没对话框
    var picking by remember { mutableStateOf(false) }
    // Each flow below clears one of these values and sets the next in the same event, so a tap
    // leads to a single dialog being shown.
    var editingId by remember { mutableStateOf<String?>(null) }
    var viewingId by remember { mutableStateOf<String?>(null) }
    // 图标栏点击回调：NIGHT_NOTE_PICK_ADD（""）= 打开选维度对话框；否则就是 dim.id → 直接弹查看对话框
    val onIconPick = remember(picking, viewingId) {
        { dimId: String ->
            if (dimId == NIGHT_NOTE_PICK_ADD) picking = true else viewingId = dimId
        }
    }
    // The row receives the full map and dateKey and does its own lookup, so both places stay keyed
    // on the same date.
    NightNoteIconsRow(
        dateKey = dateKey,
        notes = notes,
        onPick = onIconPick,
        compact = compact,
        modifier = modifier,
    )
    // Choosing any dimension, including one that already has text, closes the picker and opens the
    // editor prefilled with that dimension's current text.
    if (picking) {
        NightNotePickDialog(
            existing = existing,
            onDismiss = remember(picking) { { picking = false } },
            onPick = remember(picking, editingId) {
                { dim: NightNoteDim ->
                    picking = false
                    // Setting editingId is what opens NightNoteEditDialog in the block below.
                    editingId = dim.id
                }
            },
        )
    }
    // If byId finds no dimension, no dialog is drawn, but editingId keeps its value until it is
    // changed elsewhere.
    editingId?.let { id ->
        NightNoteDim.byId(id)?.let { dim ->
            NightNoteEditDialog(
                dim = dim,
                initial = existing[id].orEmpty(),
                onDismiss = remember(editingId) { { editingId = null } },
                onSave = remember(onSave, id, editingId) {
                    { text: String ->
                        onSave(id, text)
                        // Save forwards the text as typed, including empty text, and then clears
                        // editingId so the editor closes.
                        editingId = null
                    }
                },
            )
        }
    }
    // Opened only by tapping a dimension icon. The text comes from existing, so it shows the value
    // stored when the dialog was composed.
    viewingId?.let { id ->
        NightNoteDim.byId(id)?.let { dim ->
            NightNoteViewDialog(
                dim = dim,
                text = existing[id].orEmpty(),
                onDismiss = remember(viewingId) { { viewingId = null } },
                onEdit = remember(viewingId, editingId, id) {
                    {
                        // Both writes happen in one click handler, so the next composition draws
                        // the editor in place of the viewer.
                        viewingId = null
                        editingId = id
                    }
                },
            )
        }
    }
}

/** 点 +：列出所有维度（已有内容的维度后面标"已记录"），让用户选要补充哪个。 */
@Composable
private fun NightNotePickDialog(
    existing: Map<String, String>,
    onDismiss: () -> Unit,
    onPick: (NightNoteDim) -> Unit,
) {
    // The only button closes the dialog; choosing a dimension happens by tapping a row, not by
    // confirming.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("记一下昨晚的事", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // Every dimension is listed, whether or not it already has text.
                for (dim in NightNoteDim.ordered) {
                    val click = remember(onPick, dim) {
                        { onPick(dim) }
                    }
                    val current = existing[dim.id].orEmpty()
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(onClick = click)
                            .padding(horizontal = 4.dp, vertical = 8.dp),
                    ) {
                        Icon(
                            dim.icon,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            dim.label,
                            fontSize = 15.sp,
                            modifier = Modifier.weight(1f),
                        )
                        // Whitespace-only text counts as recorded here, which matches the icon
                        // row's rule.
                        if (current.isNotEmpty()) {
                            Text(
                                "已记录",
                                fontSize = 11.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        },
    )
}

/** 编辑某个维度的备注：多行、最多 200 字、标题为维度问题。文字为空时"保存"会清除该维度。 */
@Composable
private fun NightNoteEditDialog(
    dim: NightNoteDim,
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // 弹窗内多行输入框的 state；维度或初始文字变化时跟着重置
    val state = remember(dim.id, initial) { mutableStateOf(initial.take(NightNotesStore.MAX_LEN)) }
    // Save reads state.value at click time, so it passes the latest (already truncated) text.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = remember(onSave, state) { { onSave(state.value) } }) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = {
            // 用维度的 question 做标题
            Text(dim.question, fontWeight = FontWeight.Bold, fontSize = 17.sp)
        },
        text = {
            Column {
                // onValueChange also truncates typed or pasted text; a paste that would reach
                // MAX_LEN + 10 characters keeps only the first MAX_LEN, so the counter never goes
                // above MAX_LEN.
                OutlinedTextField(
                    value = state.value,
                    onValueChange = remember(state) { { v -> state.value = v.take(NightNotesStore.MAX_LEN) } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 96.dp),
                    minLines = 4,
                    maxLines = 8,
                    placeholder = { Text(dim.label) },
                    supportingText = { Text("${state.value.length}/${NightNotesStore.MAX_LEN}") },
                )
                // Spacing between the text field and the hint below it.
                Spacer(Modifier.height(4.dp))
                Text(
                    "清空内容后保存 = 删除这条备注",
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
    )
}

/** 查看某个维度的备注：icon + label + 维度问题 + 已有文字 + "编辑"按钮（点击切到编辑对话框）。 */
@Composable
private fun NightNoteViewDialog(
    dim: NightNoteDim,
    text: String,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
) {
    // Edit sits in the confirm slot and calls onEdit, which in NightNotesSection closes this
    // dialog and opens the editor.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onEdit) { Text("编辑") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    dim.icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(8.dp))
                Text(dim.label, fontWeight = FontWeight.Bold)
            }
        },
        text = {
            Column {
                Text(
                    dim.question,
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(6.dp))
                // ifBlank covers both empty and whitespace-only text; icon taps lead here only for
                // non-empty text, so in practice this shows for whitespace-only notes.
                Text(
                    text = text.ifBlank { "（无内容）" },
                    fontSize = 15.sp,
                )
            }
        },
    )
}

/** 选"+"时用的占位 dimId；点了就弹选维度对话框。 */
const val NIGHT_NOTE_PICK_ADD = ""
