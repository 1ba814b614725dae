package com.garmevik.bruxism.api

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** 查询微信绑定状态：返回（是否已绑定，微信昵称），失败时为 (false, "")。 */
internal suspend fun AuthManager.wechatStatus(context: Context): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    try {
        val reqBuilder = Request.Builder()
            .url("https://api.backend.example/auth/wechat/status")
            .get()
        applyAuth(reqBuilder, context)
        client.newCall(reqBuilder.build()).execute().use { resp ->
            if (!resp.isSuccessful) return@use false to ""
            // A missing body parses as an empty object, which also yields (false, "").
            val text = resp.body?.string() ?: "{}"
            val inner = JSONObject(text)
            inner.optBoolean("bound", false) to inner.optString("wx_nickname", "")
        }
    } catch (e: Exception) {
        false to ""
    }
}
