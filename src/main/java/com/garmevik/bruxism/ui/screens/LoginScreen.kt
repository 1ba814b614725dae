/*
 * Renders a login screen that signs the user in with a phone number and SMS code, or through
 * WeChat authorization, and passes the successful result to the caller. Text fields and flags live
 * in Compose state. The buttons start coroutines on the screen's scope, and those coroutines write
 * the outcome back into that state. WeChat answers arrive separately, through a flow that a
 * LaunchedEffect collects. When a WeChat account has no phone yet, the screen keeps a bind ticket,
 * and the next phone login binds the account instead of logging in.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garmevik.bruxism.api.AuthManager
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Matches only an 11-digit string whose first digit is 1 and second is 3 to 9. For example,
 * "13800000000" passes, while "12800000000" and "1380000000" (10 digits) fail. Input is trimmed
 * before it is matched.
 */
private val PHONE_RE = Regex("^1[3-9]\\d{9}$")

/**
 * onLoggedIn receives only successful results, and onClose is wired to both header icons. A
 * non-blank handedBindTicket opens the screen directly in bind mode and pre-fills the bind prompt
 * as the error text.
 */
@Composable
fun LoginScreen(
    onClose: () -> Unit,
    onLoggedIn: (AuthManager.LoginResult) -> Unit,
    handedBindTicket: String = "",
) {
    // The context is used for toasts, for the WeChat availability check and for every AuthManager
    // call.
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the screen leaves composition, so a login still
    // in flight will not call onLoggedIn after that.
    val scope = rememberCoroutineScope()
    // These values use remember rather than rememberSaveable, so they survive recomposition but
    // start again from their initial values if the composition is recreated.
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var loggingIn by remember { mutableStateOf(false) }
    var error by remember {
        mutableStateOf(if (handedBindTicket.isBlank()) null else "该微信尚未绑定手机号，请输入手机号与验证码完成绑定")
    }
    // Seconds left before another SMS code may be requested. Zero means the send button may be
    // enabled.
    var countdown by remember { mutableIntStateOf(0) }
    var agreed by remember { mutableStateOf(false) }
    // True from the WeChat authorization request until an auth result arrives, or until sendAuth
    // reports failure.
    var wxBusy by remember { mutableStateOf(false) }
    // Set when the WeChat user has no account yet: the phone login then binds it (wechatBind).
    // A ticket handed in comes from an answer already exchanged (WeChat codes work once): that
    // answer, replayed to this screen, is not exchanged again.
    var bindTicket by remember { mutableStateOf(handedBindTicket) }
    // Opening time of the screen. It is compared against result.at so that a replayed WeChat
    // answer older than this screen is skipped when a ticket was handed in.
    val openedAt = remember { System.currentTimeMillis() }
    // Checked once per composition, so the button does not become enabled if WeChat appears while
    // the screen is open.
    val wxReady = remember { com.garmevik.bruxism.api.WeChatClient.isAvailable(context) }

    // 进入登录页时预热，稍后发验证码更快
    androidx.compose.runtime.LaunchedEffect(Unit) { AuthManager.warmupContainer() }

    // The effect restarts on every change of countdown. Each run waits one second and decrements
    // by one, so setting countdown to 60 produces 60 ticks that stop at 0.
    LaunchedEffect(countdown) {
        if (countdown > 0) { kotlinx.coroutines.delay(1000); countdown -= 1 }
    }

    // 微信授权回调：用 code 换取登录结果
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // collectLatest cancels an unfinished wechatLogin when a newer auth result arrives.
        // The collector lives only while this screen is composed, so results emitted after leaving
        // it are not handled here.
        com.garmevik.bruxism.api.WeChatClient.authResults.collectLatest { result ->
            if (result.isStale || handedBindTicket.isNotBlank() && result.at <= openedAt) return@collectLatest
            // Clearing wxBusy before the exchange re-enables the WeChat button, even while
            // wechatLogin is still suspended.
            wxBusy = false
            // This local code shadows the SMS code state inside this block.
            val code = result.code
            if (code.isNullOrBlank()) {
                // 用户主动取消（-2）不提示
                if (result.errCode != -2) error = "微信授权失败（${result.errCode}）"
            } else {
                // A stale error is cleared first, so only the outcome of this exchange is shown.
                error = null
                // A suspending exchange of the one-time authorization code. Its result is either
                // success, a need to bind (which carries a ticket), or an error.
                val r = AuthManager.wechatLogin(context, code)
                // The WeChat result is repacked into a LoginResult, so onLoggedIn gets the same
                // type as from the phone path.
                if (r.success) onLoggedIn(AuthManager.LoginResult(true, null, r.isNew, r.movedRecordings, r.session))
                else if (r.needBind) { bindTicket = r.bindTicket; error = "该微信尚未绑定手机号，请输入手机号与验证码完成绑定" }
                else error = r.error ?: "微信登录失败"
            }
        }
    }

    // Both checks are recomputed on each recomposition. The code check tests only the trimmed
    // length of 6, not whether the characters are digits.
    val phoneValid = PHONE_RE.matches(phone.trim())
    val codeValid = code.trim().length == 6

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) { Icon(Icons.Filled.ArrowBack, "返回") }
                Text(
                    "手机号登录", modifier = Modifier.weight(1f),
                    fontSize = 18.sp, fontWeight = FontWeight.Bold,
                )
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "关闭") }
            }
            Divider(color = Color(0x33000000))

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 0.dp),
            ) {
                Spacer(Modifier.height(24.dp))
                Text(
                    "登录后云端记录自动同步到账号，\n还可使用信鸽社区与亲友分享",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                )
                Spacer(Modifier.height(24.dp))

                // isError stays false while the field is empty, so an untouched field is not shown
                // red.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    label = { Text("手机号") },
                    placeholder = { Text("用于社区登录与身份识别") },
                    isError = phone.isNotEmpty() && !phoneValid,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        label = { Text("验证码") },
                        placeholder = { Text("6 位短信验证码") },
                        isError = code.isNotEmpty() && !codeValid,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(12.dp))
                    // An anonymous function is used so that a bare return leaves only this click
                    // handler.
                    OutlinedButton(
                        onClick = fun() {
                            // The agreement gate is checked before the phone check. It sets the
                            // inline error and also shows a toast.
                            if (!agreed) {
                                error = "请先阅读并勾选同意《用户协议》与《隐私政策》"
                                Toast.makeText(context, "请先阅读并勾选同意《用户协议》与《隐私政策》", Toast.LENGTH_SHORT).show()
                                return
                            }
                            if (!phoneValid) { error = "请输入正确的手机号"; return }
                            // Setting sending disables the button and swaps its label for a
                            // spinner until the request returns.
                            error = null; sending = true
                            scope.launch {
                                // A null result means the code was sent. Any other value is a
                                // message that is shown as the error.
                                val captchaError = AuthManager.sendSmsCode(context, phone.trim())
                                sending = false
                                if (captchaError == null) {
                                    // Starting at 60 triggers the per-second countdown effect
                                    // above and keeps the button disabled until it reaches 0.
                                    countdown = 60
                                    Toast.makeText(context, "验证码已发送，请查收短信", Toast.LENGTH_SHORT).show()
                                } else error = captchaError
                            }
                        },
                        enabled = !sending && countdown == 0,
                        modifier = Modifier.height(56.dp),
                    ) {
                        // Sending takes priority over the countdown label, so the spinner shows
                        // first.
                        when {
                            sending -> CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                            countdown > 0 -> Text("${countdown}s 后重发", fontSize = 12.sp)
                            else -> Text("获取验证码", fontSize = 12.sp)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "验证码 5 分钟内有效；未注册的手机号将自动注册",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )

                // A single line shows the latest message from validation, SMS sending, login or
                // WeChat. Each new action clears it or replaces it.
                if (error != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(error ?: "", color = MaterialTheme.colorScheme.error, fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth())
                }

                Spacer(Modifier.height(28.dp))
                // The checks run in a fixed order: agreement, then phone, then code. Only the
                // first failure is reported.
                Button(
                    onClick = {
                        if (!agreed) {
                            error = "请先阅读并勾选同意《用户协议》与《隐私政策》"
                            Toast.makeText(context, "请先阅读并勾选同意《用户协议》与《隐私政策》", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        if (!phoneValid) { error = "请输入正确的手机号"; return@Button }
                        if (!codeValid) { error = "请输入 6 位验证码"; return@Button }
                        error = null; loggingIn = true
                        scope.launch {
                            // When a bind ticket is present, the same phone and code bind the
                            // WeChat account instead of performing a plain phone login.
                            val r = if (bindTicket.isNotBlank()) AuthManager.wechatBind(context, bindTicket, phone.trim(), code.trim())
                                else AuthManager.login(context, phone.trim(), code.trim())
                            loggingIn = false
                            // On failure the screen stays open, and the bind ticket is kept for a
                            // retry.
                            if (r.success) onLoggedIn(r) else error = r.error ?: "登录失败，请重试"
                        }
                    },
                    enabled = !loggingIn,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                ) {
                    if (loggingIn) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                    else Text("登录 / 注册", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }

                Spacer(Modifier.height(12.dp))
                // The button is enabled only when WeChat is available, no authorization is pending
                // and no phone login is running. The answer does not come back here; it arrives
                // through authResults, which is collected above.
                OutlinedButton(
                    onClick = fun() {
                        if (!agreed) { error = "请先阅读并勾选同意《用户协议》与《隐私政策》"; return }
                        error = null; wxBusy = true
                        val ok = com.garmevik.bruxism.api.WeChatClient.sendAuth(context)
                        // If the request could not be sent, no auth result will arrive, so wxBusy
                        // is reset here.
                        if (!ok) { wxBusy = false; error = "未检测到微信或版本过低，请使用手机号登录" }
                    },
                    enabled = wxReady && !wxBusy && !loggingIn,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                ) {
                    if (wxBusy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Text("微信一键登录", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                // A hint shown under the disabled WeChat button when WeChat is not available.
                if (!wxReady) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "未检测到微信，请使用手机号登录",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                    )
                }

                Spacer(Modifier.height(16.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // The whole row toggles the agreement, so tapping the label also flips the
                    // checkbox.
                    Row(
                        modifier = Modifier.clickable { agreed = !agreed },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = agreed, onCheckedChange = { agreed = it })
                        Text(
                            "我已阅读并同意",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
                        )
                    }
                    Text(
                        "《用户协议》",
                        modifier = Modifier.clickable { UserAgreementAction(context)() },
                        color = MaterialTheme.colorScheme.primary, fontSize = 11.sp,
                    )
                    Text("与", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    // Tapping the title calls openPrivacyPolicy with the current context.
                    Text(
                        "《隐私政策》",
                        modifier = Modifier.clickable { openPrivacyPolicy(context) },
                        color = MaterialTheme.colorScheme.primary, fontSize = 11.sp,
                    )
                }
                Spacer(Modifier.height(32.dp))
            }
        }
    }
}
