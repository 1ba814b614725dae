/*
 * Posts an empty body with no media type to the authenticated unbind endpoint; null means success,
 * and any other value is a message for the user.
 */
package com.garmevik.bruxism.api

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 微信解绑：成功返回 null，否则返回错误信息。 */
internal suspend fun AuthManager.wechatUnbind(context: Context): String? = withContext(Dispatchers.IO) {
    try {
        val reqBuilder = Request.Builder()
            .url("${BackendConfig.BASE_URL}/api/auth/wechat/unbind")
            .post(ByteArray(0).toRequestBody(null))
        applyAuth(reqBuilder, context)
        client.newCall(reqBuilder.build()).execute().use { resp ->
            if (resp.isSuccessful) null
            else {
                // A non-2xx reply uses the server's detail message, or else a message naming the
                // status code, such as HTTP 404; exceptions become a network-error message.
                val text = resp.body?.string().orEmpty()
                extractDetail(text) ?: "解绑失败（HTTP ${resp.code}）"
            }
        }
    } catch (e: Exception) {
        "网络异常：${e.message}"
    }
}
