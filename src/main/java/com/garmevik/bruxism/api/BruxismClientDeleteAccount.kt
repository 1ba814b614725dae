/*
 * Sends an account deletion request as a blocking POST carrying the confirm value; any 2xx status
 * returns normally, and any other status throws an IOException with the server's detail or the raw
 * body.
 */
package com.garmevik.bruxism.api

import java.io.IOException

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * 注销账号：POST /user/delete，携带 `confirm` 字段。
 * 非 2xx 时抛出 IOException，优先带上服务端返回的 detail。
 */
internal fun BruxismClient.sendAccountDeletion(confirm: String) {
    val body = JSONObject().put("confirm", confirm).toString()
        .toRequestBody(JSON)
    val req = Request.Builder()
        .url("$apiUrl/user/delete")
        .post(body)
        .build()
    val resp = client.newCall(req).execute()
    val text = resp.body?.string().orEmpty()
    val code = resp.code
    resp.close()
    if (code !in 200..299) {
        // If the body is not JSON, the parse error is caught and detail becomes empty, so the
        // message falls back to the raw text.
        val detail = runCatching { JSONObject(text).optString("detail", "") }.getOrDefault("")
        throw IOException("注销失败(HTTP $code): ${detail.ifBlank { text }}")
    }
}
