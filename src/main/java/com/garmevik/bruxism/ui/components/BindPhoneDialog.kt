/*
 * Runs a Compose dialog that binds a phone number to the current account through AuthManager. The
 * user types a number, requests an SMS code with sendCode, types the 6-digit code, and submits. If
 * the result reports the number already taken, the dialog switches into a merge-confirmation mode
 * whose confirm button resubmits with merge=true. The remembered state vars are shared by
 * sendCode, submit and the dialog content. A LaunchedEffect drives the resend countdown, and busy
 * locks the dialog while a bind call is running.
 */
package com.garmevik.bruxism.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmevik.bruxism.api.AuthManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Matches exactly 11 digits, starting with 1 and then a digit from 3 to 9. For example,
 * "13812345678" matches, while "12812345678" and "1381234567" do not.
 */
private val BIND_PHONE_RE = Regex("^1[3-9]\\d{9}$")

/**
 * 绑定手机号弹窗。
 *
 * 两步：填手机号 → 获取验证码 → 填码确认。
 *
 * 若该手机号已有账号，弹出合并确认，用户点「合并」带 merge=true 重调，
 * 把当前账号的录音与分析结果并入该手机号账号。
 *
 * [title] / [subtitle] 可定制。成功后回调 [onBound]。
 */
@Composable
fun BindPhoneDialog(
    onDismiss: () -> Unit,
    onBound: (AuthManager.BindPhoneResult) -> Unit,
    title: String = "绑定手机号",
    subtitle: String? = null,
) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the dialog leaves composition, so a
    // pending send or bind result is then dropped.
    val scope = rememberCoroutineScope()

    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Holds the seconds left before a new code may be requested. Zero means the send button is
    // available again.
    var countdown by remember { mutableIntStateOf(0) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // 合并确认态：true 时显示「该手机号已有账号，是否合并」确认区
    var askMerge by remember { mutableStateOf(false) }

    // 每次 countdown 变化都会重启，每秒减一直到 0
    LaunchedEffect(countdown) {
        // Setting countdown to 60 runs 60 → 59 → … → 0, one step per second. At 0 the condition
        // fails and the effect stops restarting.
        if (countdown > 0) {
            delay(1_000)
            countdown -= 1
        }
    }

    fun sendCode() {
        val p = phone.trim()
        // The number is trimmed before checking. Inner spaces still fail, because the regex allows
        // digits only.
        if (!BIND_PHONE_RE.matches(p)) { errorMsg = "请输入正确的手机号"; return }
        // While sending is true the send button is disabled, which blocks duplicate requests while
        // one is in flight.
        errorMsg = null; sending = true
        scope.launch {
            // A null return is treated as success. Any other value is a message shown as the error
            // text.
            val sendError = AuthManager.sendSmsCode(context, p)
            sending = false
            if (sendError == null) {
                // Starts the countdown effect above. The send button stays disabled until it
                // reaches 0.
                countdown = 60
                Toast.makeText(context, "验证码已发送，请查收短信", Toast.LENGTH_SHORT).show()
            } else {
                errorMsg = sendError
            }
        }
    }

    fun submit(merge: Boolean) {
        val p = phone.trim(); val c = code.trim()
        if (!BIND_PHONE_RE.matches(p)) { errorMsg = "请输入正确的手机号"; return }
        // Only the trimmed length is checked here. For example, "12345" is rejected.
        if (c.length != 6) { errorMsg = "请输入 6 位验证码"; return }
        errorMsg = null; busy = true
        scope.launch {
            // The first attempt passes merge=false, and only the merge confirm button passes true.
            // The success, phoneTaken and error fields of the result pick the branch below.
            val result = AuthManager.bindPhone(context, p, c, merge)
            busy = false
            when {
                // On success, merge mode is cleared and the result goes to the caller. This dialog
                // never calls onDismiss here, so closing it is up to onBound.
                result.success -> { askMerge = false; onBound(result) }
                // 该手机号已有账号：进入合并确认区（用户确认后再带 merge=true 重调）
                result.phoneTaken && !merge -> askMerge = true
                else -> errorMsg = result.error ?: "绑定失败，请重试"
            }
        }
    }

    // Back presses and outside taps are ignored while busy. Otherwise they call onDismiss.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(if (askMerge) "该手机号已有账号" else title) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Merge mode hides the inputs but keeps phone and code in state, so the merge
                // confirm resubmits the same values.
                if (askMerge) {
                    Text(
                        "该手机号已注册过牙夜静账号。\n\n" +
                            "选择「合并」：把当前账号的录音与分析结果并入该手机号账号，" +
                            "之后用手机号或微信都能登录同一个账号；\n" +
                            "选择「换个手机号」：返回上一页重新输入。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp, lineHeight = 20.sp,
                    )
                } else {
                    val desc = subtitle ?: "发布内容需要绑定手机号（实名）。手机号仅用于账号安全与登录，不会公开展示。"
                    Text(desc, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 20.sp)
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = phone, onValueChange = { phone = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("手机号") },
                        placeholder = { Text("11 位手机号") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = code, onValueChange = { code = it }, modifier = Modifier.weight(1f),
                            label = { Text("验证码") },
                            placeholder = { Text("6 位数字") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true,
                        )
                        Spacer(Modifier.width(8.dp))
                        // Enabled only when no send is in flight and the countdown has finished.
                        // The label shows the remaining seconds, e.g. "42s".
                        OutlinedButton(onClick = { sendCode() }, enabled = !sending && countdown == 0) {
                            Text(
                                when {
                                    sending -> "发送中…"
                                    countdown > 0 -> "${countdown}s"
                                    else -> "获取验证码"
                                }
                            )
                        }
                    }
                }
                // Copied to a local val so the null check smart-casts. A delegated state var
                // cannot be smart-cast.
                val err = errorMsg
                if (err != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(err, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            if (askMerge) {
                // Reruns submit with merge=true using the phone and code already entered. submit
                // validates them again before calling bindPhone.
                Button(onClick = { submit(merge = true) }, enabled = !busy) { Text(if (busy) "合并中…" else "合并") }
            } else {
                Button(onClick = { submit(merge = false) }, enabled = !busy) { Text(if (busy) "绑定中…" else "绑定") }
            }
        },
        dismissButton = {
            TextButton(onClick = { if (askMerge) askMerge = false else onDismiss() }, enabled = !busy) {
                // The dismiss button follows askMerge. In merge mode it only leaves merge mode and
                // returns to the inputs with their values kept; otherwise it calls onDismiss. It
                // is disabled while busy.
                Text(if (askMerge) "换个手机号" else "取消")
            }
        },
    )
}
