/*
 * Shows a dialog where the user can add an optional note and send a friend request to `toUid`
 * through `FriendClient`. Three remembered state values (`remark`, `sending`, `error`) drive the
 * whole UI. Pressing confirm sets `sending`, which locks the text field, both buttons and outside
 * dismissal, then launches the request in a coroutine. Success hands the response to `onDone`;
 * failure clears `sending` and shows an error under the field.
 */
package com.garmevik.bruxism.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmevik.bruxism.api.FriendClient
import kotlinx.coroutines.launch

/**
 * 好友申请弹窗（可选留言 → 发送申请）
 *
 * @param toUid 对方 uid
 * @param targetNickname 对方昵称（展示用，空白时显示默认称呼）
 * @param viaPhone 随申请一并提交的手机号
 * @param onDismiss 关闭
 * @param onDone 申请成功回调（参数为接口返回内容）
 */
@Composable
fun FriendApplyDialog(
    toUid: String,
    targetNickname: String,
    viaPhone: String = "",
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // `remember` keeps one client across recompositions, so the same instance serves the length
    // limit and the request.
    val friendClient = remember { FriendClient(context) }

    var remark by remember { mutableStateOf("") }
    // While true, input, both buttons and `onDismissRequest` are all blocked, so the dialog cannot
    // close mid-request.
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // `onDismissRequest` ignores back presses and outside taps while `sending` is true, matching
    // the disabled cancel button.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        title = { Text("添加牙友") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // A blank nickname, including whitespace only, falls back to the generic term
                // shown in quotes.
                Text(
                    text = "向「${if (targetNickname.isBlank()) "牙友" else targetNickname}」发送好友申请",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(10.dp))
                // An edit that would make the text longer than `messageMax` is dropped as a whole,
                // not cut short. A paste that overflows leaves `remark` unchanged.
                OutlinedTextField(
                    value = remark,
                    onValueChange = {
                        if (it.length <= friendClient.messageMax) remark = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !sending,
                    readOnly = false,
                    label = { Text("留言（选填）") },
                    placeholder = { Text("备注，方便对方快速识别") },
                    maxLines = 3,
                    minLines = 2,
                )
                // The counter shows the untrimmed length, while the text actually sent is trimmed,
                // so leading or trailing spaces count here but are not sent.
                Text(
                    text = "${remark.length}/${friendClient.messageMax}",
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                    textAlign = TextAlign.End,
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // This block appears only after a failed send, and each new press of confirm
                // clears it first.
                error?.let {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    sending = true
                    error = null
                    scope.launch {
                        try {
                            // Only the note is trimmed. `viaPhone` is passed as given and may be
                            // the empty default.
                            val res = friendClient.apply(toUid, remark.trim(), viaPhone)
                            // `sending` is reset before `onDone` runs, so the controls are enabled
                            // again if the caller keeps the dialog shown.
                            sending = false
                            onDone(res)
                        } catch (e: Exception) {
                            sending = false
                            // Falls back to a fixed retry message when the exception has no
                            // message.
                            error = e.message ?: "申请失败，请稍后重试"
                        }
                    }
                },
                enabled = !sending,
            ) {
                // A small spinner sits before the label only while a request is in flight.
                if (sending) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
                Text("发送申请")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !sending,
            ) { Text("取消") }
        }
    )
}
