package com.garmevik.bruxism.api

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 微信登录：后端返回 need_bind 时交由调用方进绑定流程，否则保存会话并视为登录成功。 */
internal suspend fun AuthManager.wechatLogin(
    code: String, deviceId: String, context: Context
): AuthManager.WechatLoginResult = withContext(Dispatchers.IO) {
    // Any exception becomes a failed result carrying its message. This includes malformed JSON in
    // a 2xx body.
    try {
        val body = JSONObject()
            .put("code", code)
            .put("device_id", deviceId.ifBlank { getOrCreateDeviceId(context) })
            .toString()
            .toRequestBody(JSON)
        val reqBuilder = Request.Builder()
            .url("https://api.backend.example/auth/wechat/login")
            .post(body)
        applyAuth(reqBuilder, context)
        client.newCall(reqBuilder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val detail = extractDetail(text)
                // If there is no detail, the status is used instead, e.g. 401 gives "微信登录失败（HTTP
                // 401）".
                AuthManager.WechatLoginResult(false, errorMessage = detail ?: "微信登录失败（HTTP ${resp.code}）")
            } else {
                val inner = JSONObject(text)
                // need_bind is checked before anything is saved. This branch skips
                // persistUserSession, and bindTicket defaults to "" if absent.
                if (inner.optBoolean("need_bind", false)) {
                    AuthManager.WechatLoginResult(
                        success = false,
                        needBind = true,
                        bindTicket = inner.optString("bind_ticket", ""),
                        wxNickname = inner.optString("wx_nickname", "")
                    )
                } else {
                    AuthManager.WechatLoginResult(
                        success = true,
                        displayName = persistUserSession(context, inner),
                        isNew = inner.optBoolean("is_new", false),
                        movedRecordings = inner.optInt("moved_recordings", 0)
                    )
                }
            }
        }
    } catch (e: Exception) {
        AuthManager.WechatLoginResult(false, errorMessage = "网络异常：${e.message}")
    }
}
