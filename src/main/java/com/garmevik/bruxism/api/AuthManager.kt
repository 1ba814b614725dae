package com.garmevik.bruxism.api

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object AuthManager {

    /**
     * 若当前没有匿名 token，自动用设备 id 向服务端注册一个匿名账户。
     * 成功返回 true，失败（网络不可达等）返回 false。调用方应在后台协程调用。
     */
    suspend fun ensureRegistered(context: Context): Boolean = withContext(Dispatchers.IO) {
        // When a token is already stored, no request is made, so an existing anonymous account is
        // never re-registered here.
        if (getAnonToken(context) != null) return@withContext true
        try {
            val deviceId = getOrCreateDeviceId(context)
            val body = JSONObject().put("device_id", deviceId).toString()
                .toRequestBody(JSON)
            val request = Request.Builder()
                .url("https://api.sleep-monitor.example/auth/register")
                .post(body)
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext false
                val json = JSONObject(response.body?.string() ?: "{}")
                val token = json.optString("token", "")
                val uid = json.optString("uid", "")
                // Only the token must be present. A missing uid is stored as an empty string, and
                // an empty or missing body also ends up here and returns false.
                if (token.isBlank()) return@withContext false
                prefs(context).edit()
                    .putString("token", token)
                    .putString("uid", uid)
                    .apply()
                true
            }
        } catch (e: Exception) {
            // Parse errors and I/O errors alike report false, without saving anything.
            false
        }
    }

    /**
     * 手机号 + 验证码登录。
     * 成功时保存用户会话，返回登录结果；失败时返回错误提示文案。
     */
    suspend fun login(
        context: Context,
        phone: String,
        code: String,
    ): LoginResult = withContext(Dispatchers.IO) {
        try {
            val deviceId = getOrCreateDeviceId(context)
            val body = JSONObject()
                .put("phone", phone)
                .put("code", code)
                .put("device_id", deviceId)
                .toString()
                .toRequestBody(JSON)
            val request = Request.Builder()
                .url("https://api.sleep-monitor.example/auth/sms/login")
                .post(body)
                .build()
            client.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    // The server's detail text is preferred; the HTTP code is only the fallback
                    // wording.
                    val msg = extractDetail(bodyStr) ?: "登录失败（HTTP ${response.code}）"
                    return@withContext LoginResult(success = false, message = msg)
                }
                val json = JSONObject(bodyStr)
                val token = json.optString("token", "")
                val uid = json.optString("uid", "")
                // Unlike registration, login rejects a response that lacks either the token or the
                // uid.
                if (token.isBlank() || uid.isBlank()) {
                    return@withContext LoginResult(success = false, message = "服务器响应异常，请重试")
                }
                val session = persistUserSession(context, json, phone)
                LoginResult(
                    success = true,
                    isNew = json.optBoolean("is_new", false),
                    movedRecordings = json.optInt("moved_recordings", 0),
                    session = session,
                )
            }
        } catch (e: Exception) {
            LoginResult(success = false, message = "网络异常：${e.message}")
        }
    }

    /**
     * 通知服务端登出当前账户。
     */
    suspend fun logoutAndRevoke(context: Context) = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("https://api.sleep-monitor.example/auth/logout")
            .post(ByteArray(0).toRequestBody())   // 无 body，靠 Authorization 标识用户
            .apply { applyAuth(this, context) }
            .build()
        // There is no try/catch here, so network failures reach the caller. The response is only
        // closed, and a non-2xx status is silently ignored.
        client.newCall(request).execute().use { }
    }

    /**
     * 绑定手机号（从匿名账户升级）。
     * 成功时保存新 token / uid / phone，返回绑定结果。
     */
    suspend fun bindPhone(
        phone: String,
        code: String,
        merge: Boolean,
        context: Context,
    ): BindPhoneResult = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject()
                .put("phone", phone)
                .put("code", code)
                .put("merge", merge)
                .toString()
                .toRequestBody(JSON)
            val request = Request.Builder()
                .url("https://api.sleep-monitor.example/user/bind-phone")
                .post(body)
                .apply { applyAuth(this, context) }
                .build()
            client.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    // Error bodies may not be JSON, so parsing is guarded. Only the "phone_taken"
                    // code sets needMerge, which invites a retry with merge = true.
                    val code2 = try { JSONObject(bodyStr).optString("code", "") } catch (e: Exception) { "" }
                    val msg = extractDetail(bodyStr) ?: "绑定失败（HTTP ${response.code}）"
                    return@withContext BindPhoneResult(
                        success = false,
                        message = msg,
                        needMerge = code2 == "phone_taken",
                    )
                }
                val json = JSONObject(bodyStr)
                val session = persistUserSession(context, json, phone)
                BindPhoneResult(
                    success = true,
                    merged = json.optBoolean("merged", false),
                    session = session,
                )
            }
        } catch (e: Exception) {
            BindPhoneResult(success = false, message = "网络异常：${e.message}")
        }
    }

    /**
     * 发送验证码。返回 null 表示成功，否则返回错误提示文案。
     * 遇 503 或网络异常时共尝试 3 次，每次之后等待 8 秒。
     * 调用方应在协程上下文调用。
     */
    suspend fun sendSmsCode(phone: String): String? = withContext(Dispatchers.IO) {
        // The body is built once and sent again on each attempt. A String-based body can be
        // written more than once.
        val body = JSONObject().put("phone", phone).toString().toRequestBody(JSON)
        var lastError: String? = null
        repeat(3) {
            try {
                val request = Request.Builder()
                    .url("https://api.sleep-monitor.example/auth/sms/send")
                    .post(body)
                    .build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) return@withContext null
                    val bodyStr = response.body?.string() ?: ""
                    val detail = extractDetail(bodyStr) ?: "发送失败（HTTP ${response.code}）"
                    // 非 503 的 HTTP 错误（如 400）直接返回
                    if (response.code != 503) return@withContext detail
                    // Only 503 is retried. lastError keeps just the latest attempt's reason, so a
                    // 503 followed by a network failure reports the network failure.
                    lastError = "云端服务启动中，请稍候…"
                }
            } catch (e: Exception) {
                lastError = "网络异常：${e.message}"
            }
            // The wait also follows the third failed attempt, so a caller can wait about 24
            // seconds plus three request times before getting an error.
            delay(8_000)
        }
        lastError ?: "发送失败，请稍后重试"
    }

}
