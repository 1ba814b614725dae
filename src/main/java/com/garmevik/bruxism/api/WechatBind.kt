/*
 * Posts the bind ticket, phone, code and device id to the WeChat bind endpoint and turns the reply
 * into a LoginResult, saving the user session only on success.
 */
package com.garmevik.bruxism.api

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 微信绑定手机号：成功后保存用户会话。 */
internal suspend fun AuthManager.wechatBind(
    bindTicket: String, phone: String, code: String, deviceId: String, context: Context
): AuthManager.LoginResult = withContext(Dispatchers.IO) {
    try {
        // A blank deviceId is replaced by getOrCreateDeviceId(context).
        val body = JSONObject()
            .put("bind_ticket", bindTicket)
            .put("phone", phone)
            .put("code", code)
            .put("device_id", deviceId.ifBlank { getOrCreateDeviceId(context) })
            .toString()
            .toRequestBody(JSON)
        val req = Request.Builder()
            .url("${BackendConfig.BASE_URL}/api/auth/wechat/bind")
            .post(body)
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val detail = extractDetail(text)
                // The server's detail message is used when present; otherwise a status such as 409
                // gives a fallback message that names HTTP 409.
                AuthManager.LoginResult(false, detail ?: "绑定失败（HTTP ${resp.code}）")
            } else {
                val inner = JSONObject(text)
                // If is_new or moved_recordings is missing, it is read as false or 0.
                AuthManager.LoginResult(
                    true,
                    isNew = inner.optBoolean("is_new", false),
                    movedRecordings = inner.optInt("moved_recordings", 0),
                    session = persistUserSession(context, inner, phoneFallback = phone)
                )
            }
        }
    } catch (e: Exception) {
        // Any exception, including malformed JSON in a 2xx body, becomes a failure that carries
        // the exception's message.
        AuthManager.LoginResult(false, "网络异常：${e.message}")
    }
}
