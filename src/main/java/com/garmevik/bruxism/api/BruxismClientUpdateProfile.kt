/*
 * Posts four profile fields in one blocking request and throws an IOException on any non-2xx
 * status, preferring the server's detail over the raw body.
 */
package com.garmevik.bruxism.api

import java.io.IOException

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** 保存个人资料；为 null 的字段以 JSONObject.NULL 发送。失败时抛出 IOException。 */
internal fun BruxismClient.sendProfileUpdate(nickname: String?, avatarUrl: String?, gender: String?, region: String?) {
    val body = JSONObject()
        .put("nickname", nickname ?: JSONObject.NULL)
        .put("avatar_url", avatarUrl ?: JSONObject.NULL)
        .put("gender", gender ?: JSONObject.NULL)
        .put("region", region ?: JSONObject.NULL)
        .toString().toRequestBody(JSON)
    val req = Request.Builder().url("$apiUrl/user/profile").post(body).build()
    val resp = client.newCall(req).execute()
    val text = resp.body?.string().orEmpty()
    val code = resp.code
    resp.close()
    if (code !in 200..299) {
        // A blank or unparseable detail falls back to the raw body, which may itself be empty.
        val detail = runCatching { JSONObject(text).optString("detail", "") }.getOrDefault("")
        throw IOException("资料保存失败(HTTP $code): ${detail.ifBlank { text }}")
    }
}
