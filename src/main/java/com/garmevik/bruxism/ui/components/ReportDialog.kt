/*
 * Shows a modal dialog for reporting a target: the user picks one reason from the client's list,
 * may add up to 200 characters of detail, and may attach up to MAX_SHOTS images picked from the
 * device. On confirm, a coroutine uploads each image in turn through CloudStorage, collects the
 * returned URLs, and passes them with the reason and trimmed detail to PigeonClient.report. The
 * report's result goes to onDone. The submitting flag is shared state that locks every input, the
 * dismiss paths and the thumbnail delete buttons until the request succeeds or fails. Any failure
 * is shown in the error line.
 */
package com.garmevik.bruxism.ui.components

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garmevik.bruxism.api.CloudStorage
import com.garmevik.bruxism.api.PigeonClient
import kotlinx.coroutines.launch

/**
 * 举报弹框。
 *
 * 用户：选举报原因 → 可选填补充说明 → 可选上传最多 3 张截图证据
 *      → 上传截图拿到 URL → 提交 report。
 */

private const val MAX_SHOTS = 3

/**
 * @param targetType 被举报目标的类型
 * @param targetId 被举报目标的 id
 * @param onDone 提交成功的回调（参数为 report() 的返回值）
 */
@Composable
fun ReportDialog(
    targetType: String,
    targetId: String,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    // The context is used twice: to build the client and to read each picked Uri during upload.
    val context = LocalContext.current
    // This scope is cancelled when the dialog leaves composition, which also stops any upload or
    // report still running.
    val scope = rememberCoroutineScope()
    // The client and its reason list are remembered once, so recomposition neither rebuilds the
    // client nor reloads the list while the dialog is open.
    val client = remember { PigeonClient(context) }
    val reasons = remember { client.reportReasons }

    // An empty string means no reason is chosen yet. The confirm button stays disabled until this
    // becomes non-blank.
    var reason by remember { mutableStateOf("") }
    var detail by remember { mutableStateOf("") }
    var shots by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var submitting by remember { mutableStateOf(false) }
    // Progress text for the submit steps. It is only displayed while submitting is true, so a
    // stale value left after success is never seen.
    var uploadHint by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // 多选截图（最多 MAX_SHOTS 张）
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        val remaining = MAX_SHOTS - shots.size
        // The remaining room is checked when the picker returns, not when it opens. For example,
        // with 2 shots already chosen and 4 images picked, take(1) keeps only the first new image.
        if (remaining <= 0) { error = "最多 $MAX_SHOTS 张截图"; return@rememberLauncherForActivityResult }
        // If the picker is cancelled, uris is empty, so the list is unchanged and only the error
        // is cleared.
        shots = shots + uris.take(remaining)
        error = null
    }

    // Back presses and outside taps are ignored while submitting, so the dialog cannot close
    // mid-request.
    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        title = { Text("举报") },
        text = {
            Column(
                // 控制高度以放下截图区，超出时弹框内部滚动
                modifier = Modifier
                    .heightIn(max = 430.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text("请选择举报原因", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(4.dp))
                // Both the whole row and its radio button set the same reason. Tapping either one
                // selects it and clears any earlier error.
                reasons.forEach { r ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(MaterialTheme.shapes.small)
                            .selectable(selected = reason == r, enabled = !submitting, onClick = {
                                reason = r; error = null
                            })
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = reason == r, onClick = { reason = r; error = null },
                            enabled = !submitting)
                        Text(r, fontSize = 14.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                // An edit that would go past 200 characters is rejected whole, not cut short.
                // Pasting text that would give 201 characters leaves the old value unchanged.
                OutlinedTextField(
                    value = detail,
                    onValueChange = { if (it.length <= 200) detail = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !submitting,
                    label = { Text("补充说明（选填）") },
                    placeholder = { Text("请简要描述违规内容") },
                    maxLines = 4,
                    minLines = 2,
                )
                // The counter shows the raw length, including surrounding spaces that the submit
                // step later trims away.
                Text(
                    "${detail.length}/200",
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                    textAlign = TextAlign.End,
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                Spacer(Modifier.height(10.dp))
                // 截图区
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("截图（选填，最多 $MAX_SHOTS 张）", fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f))
                    // The add button disappears once MAX_SHOTS images are chosen. This is why the
                    // picker's "full" error is rarely reached.
                    if (shots.size < MAX_SHOTS) {
                        TextButton(onClick = { picker.launch("image/*") }, enabled = !submitting) {
                            Text("+ 添加")
                        }
                    }
                }
                if (shots.isNotEmpty()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        shots.forEach { uri ->
                            Box(contentAlignment = androidx.compose.ui.Alignment.TopStart) {
                                AsyncImage(
                                    model = uri,
                                    contentDescription = "举报截图",
                                    modifier = Modifier
                                        .size(68.dp)
                                        .clip(MaterialTheme.shapes.small),
                                    contentScale = ContentScale.Crop,
                                )
                                // Deleting is hidden during submission, so the thumbnails keep
                                // matching the list that is being uploaded.
                                if (!submitting) {
                                    // 角标删除按钮
                                    IconButton(
                                        onClick = { shots = shots - uri },
                                        modifier = Modifier
                                            .align(androidx.compose.ui.Alignment.TopEnd)
                                            .size(20.dp),
                                    ) { Text("×", fontSize = 12.sp) }
                                }
                            }
                        }
                    }
                }

                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
                // 提交进度提示（上传分步）
                if (submitting && uploadHint.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(uploadHint, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !submitting && reason.isNotBlank(),
                onClick = {
                    if (reason.isBlank()) { error = "请选择举报原因"; return@TextButton }
                    error = null
                    submitting = true
                    scope.launch {
                        // Uploads run one at a time, in the order the images were picked. The
                        // first failed upload is rethrown as an Exception and skips straight to
                        // the catch block. URLs already collected are dropped and report is never
                        // called.
                        try {
                            // 1) 逐张上传截图（若有）
                            val urls = mutableListOf<String>()
                            for ((idx, uri) in shots.withIndex()) {
                                // The hint shows a one-based position, for example "1/3" for the
                                // first of three images.
                                uploadHint = "上传截图 ${idx + 1}/${shots.size}…"
                                val url = CloudStorage
                                    .uploadReportImage(context, uri)
                                    .getOrElse { throw Exception(it.message ?: "截图上传失败") }
                                urls.add(url)
                            }
                            // 2) 提交举报
                            uploadHint = "提交中…"
                            // The detail is trimmed before sending, so whitespace-only input is
                            // sent as an empty string. With no images, urls is an empty list.
                            val result = client.report(targetType, targetId, reason, detail.trim(), urls)
                            // Submitting is cleared before onDone runs, so the dialog is unlocked
                            // again if the caller keeps it shown.
                            submitting = false
                            onDone(result)
                        } catch (e: Exception) {
                            // After a failure, the reason, detail and images are all kept. A retry
                            // uploads every image again from the start.
                            submitting = false
                            uploadHint = ""
                            error = e.message ?: "举报失败，请稍后重试"
                        }
                    }
                },
            ) {
                // While submitting, a small spinner is shown inside the button, next to its label.
                if (submitting) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(6.dp))
                }
                Text("提交举报")
            }
        },
        dismissButton = { TextButton(onDismiss, enabled = !submitting) { Text("取消") } },
    )
}
