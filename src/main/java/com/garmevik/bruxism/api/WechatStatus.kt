/*
 * Asks the authenticated WeChat status endpoint whether the account is bound and returns that flag
 * with the masked openid; any failure returns (false, "").
 */
package com.garmevik.bruxism.api

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 查询微信绑定状态：返回（是否已绑定，脱敏 openid），失败时为 (false, "")。 */
internal suspend fun AuthManager.wechatStatus(context: Context): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    try {
        val reqBuilder = Request.Builder()
            .url("${BackendConfig.BASE_URL}/api/auth/wechat/status")
            .post("{}".toRequestBody(JSON))
        // applyAuth must run before build() so that its changes reach the request.
        applyAuth(reqBuilder, context)
        client.newCall(reqBuilder.build()).execute().use { resp ->
            if (!resp.isSuccessful) return@use false to ""
            // A missing body is parsed as an empty object, so the defaults give (false, "").
            val text = resp.body?.string() ?: "{}"
            val inner = JSONObject(text)
            inner.optBoolean("bound", false) to inner.optString("wx_openid_masked", "")
        }
    } catch (e: Exception) {
        false to ""
    }
}
