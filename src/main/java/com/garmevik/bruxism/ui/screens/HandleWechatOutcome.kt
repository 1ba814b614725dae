/*
 * Turns a WeChat authorization outcome into UI state. Stale outcomes are dropped untouched;
 * otherwise the busy flag is cleared and a usable code is exchanged through
 * AuthManager.wechatLogin, with a bound-status refresh following success.
 */
package com.garmevik.bruxism.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.garmevik.bruxism.api.AuthManager
import com.garmevik.bruxism.api.WeChatClient
import kotlinx.coroutines.CoroutineScope

private suspend fun handleWechatOutcome(
    outcome: WeChatClient.AuthOutcome,
    context: Context,
    wxBusyState: MutableState<Boolean>,
    scope: CoroutineScope,
    wxBoundState: MutableState<Boolean>,
    wxNicknameState: MutableState<String?>
) {
    // 过期的结果直接忽略，不改动按钮状态。
    if (outcome.isStale) return
    // Cleared before the code check, so every non-stale path re-enables the button.
    setWxBusy(wxBusyState, false)
    val code = outcome.code
    if (code.isNullOrBlank()) {
        // 用户主动取消（code=-2）不提示，其他错误给个明确反馈。
        if (outcome.errCode != -2) {
            Toast.makeText(context, "微信授权失败（${outcome.errCode}）", Toast.LENGTH_SHORT).show()
        }
        return
    }
    val result = AuthManager.wechatLogin(context, code)
    if (result.success) {
        refreshWechatStatus(scope, context, wxBoundState, wxNicknameState)
        Toast.makeText(context, "已绑定微信", Toast.LENGTH_SHORT).show()
    } else {
        // Falls back to a generic retry message when the result carries no error text.
        Toast.makeText(context, result.error ?: "绑定失败，请重试", Toast.LENGTH_LONG).show()
    }
}
